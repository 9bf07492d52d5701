/*
 * Supplies each CDI injection point with a JBoss Logging Logger named after the class that
 * declares the injected field or method.
 */
package com.dalvavio.mobilecontrol.server.cdi.producer;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.jboss.logging.Logger;

@Dependent
public class LoggerProducer
{
    @Produces
    @Dependent
    public static Logger produceLogger(InjectionPoint injectionPoint)
    {
        return Logger.getLogger(injectionPoint.getMember().getDeclaringClass());
    }
}
