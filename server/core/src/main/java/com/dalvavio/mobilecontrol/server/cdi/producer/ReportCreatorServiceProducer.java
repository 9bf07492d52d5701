/*
 * Produces the ReportCreatorService for injection, building it from the core datasource JNDI name
 * held in the EJB system configuration. The producer bean is request scoped, while each produced
 * service is dependent on its injection point.
 */
package com.dalvavio.mobilecontrol.server.cdi.producer;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.ReportCreatorService;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ReportCreatorServiceProducer
{
    @Inject
    private Logger logger;
    
    @EJB
    private MdmSystemConfiguration config;
    
    
    @Produces
    @Dependent
    public ReportCreatorService produceReportCreatorService()
    {
        ReportCreatorService rps = null;
        
        try
        {
            // A new service is built on every production; the JNDI name comes from configuration
            // at call time.
            rps = new ReportCreatorService(config.getCoreDatasourceJndiName());
        }
        catch (NamingException e)
        {
            // A NamingException is only logged and rps stays null, so an injection point can
            // receive null and callers must check for it.
            logger.error("cannot create ReportCreatorService instance", e);
        }
        
        return rps;
    }
}
