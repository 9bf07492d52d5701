/*
 * Base for the migration services. It holds one DAO and a logger that subclasses replace with
 * their own, declares migrate as each service's step, and lets close release the DAO.
 */
package com.dalvavio.mobilecontrol.migrator.service;

import com.dalvavio.mobilecontrol.migrator.dao.smc5.GenericDAO;

import org.apache.log4j.Logger;

public abstract class GenericService<TYPE5, DAOTYPE5 extends GenericDAO<TYPE5>>  {

    protected int MAX_QUERY_SIZE = 100;

    protected Logger logger = Logger.getLogger(GenericService.class);

    protected GenericDAO<TYPE5> dao5;

    public GenericService(GenericDAO<TYPE5> dao5) throws Exception {
        this.dao5 = dao5;
    }

    public GenericService() {
        this.logger = Logger.getLogger(this.getClass());
    }

    public abstract void migrate() throws Exception;

    public GenericDAO<TYPE5> getDao() {
        return dao5;
    }

    public void setDao(GenericDAO<TYPE5> dao) {
        this.dao5 = dao;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * The no-argument constructor leaves dao5 null, so close checks for null before delegating.
     */
    public void close() throws Exception {
        if (dao5 != null)
            dao5.close();
    }
}
