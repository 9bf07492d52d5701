/*
 * Builds the application's Mailer from the core SMTP settings in the injected system
 * configuration. The container calls the producer once per request and reuses that mailer until
 * the request ends.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.mailer;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class MailerProducer {

    @Inject
    private MdmSystemConfiguration config;

    @Produces
    @RequestScoped
    public Mailer produceMailer() {
        // Arguments go in this order: host, port, username, password, originator, personal name.
        // The order must match the MailerImpl constructor.
        return new MailerImpl(
                config.getCoreSmtpHost(),
                config.getCoreSmtpPort(),
                config.getCoreSmtpUsername(),
                config.getCoreSmtpPassword(),
                config.getCoreSmtpOriginator(),
                config.getCoreSmtpPersonalName());
    }

}
