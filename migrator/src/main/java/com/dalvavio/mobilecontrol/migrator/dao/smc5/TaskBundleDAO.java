/*
 * Applies GenericDAO's inherited reads and writes to TaskBundle entities.
 */
package com.dalvavio.mobilecontrol.migrator.dao.smc5;

import com.dalvavio.mobilecontrol.migrator.dao.DBConfig;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;

import org.apache.log4j.Logger;

public class TaskBundleDAO extends GenericDAO<TaskBundle> {

    public TaskBundleDAO(DBConfig dbConfig) throws Exception {
        super(dbConfig);
        // Replaced after super, so inherited methods log under this class.
        logger = Logger.getLogger(TaskBundleDAO.class);
    }


}
