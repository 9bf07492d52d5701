/*
 * Plugs the ssw app into the command pre-processing inherited from CommandPreProcessor and
 * supplies only the injected logger, adding no steps of its own. Because of MANDATORY, the
 * container rejects any call made without a caller transaction.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.ssw.status;

import com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3.CommandPreProcessor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Command pre processor for the ssw app
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.MANDATORY)
@Interceptors({DebugMethodCallInterceptor.class})
public class SswCommandPreProcessor extends CommandPreProcessor implements Serializable {

  private static final long serialVersionUID = 75419181774223410L;

  @Inject
  private Logger logger;

  // Hands the superclass this bean's injected logger for its messages.
  @Override
  public Logger getLogger() {
    return logger;
  }

  // no additional pre processing commands needed here

}
