package com.dalvavio.mobilecontrol.server.mail;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;
import javax.inject.Qualifier;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Produces a mailer objects taking configuration from
 * the MDM system configuration group object.
 */
@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class MailerProducer {

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * The Mailer is request scoped, so it is built at most once per request from the SMTP settings
     * read from config at that time.
     */
    @MailerQualifier
    @Produces
    @RequestScoped
    public Mailer produceMailer() {

        // If the Mailer constructor throws MailerException, the error is logged and rethrown as an
        // unchecked exception, so injecting the qualified Mailer fails with that cause.
        Mailer mailer = null;
        try {
            mailer = new Mailer(
                    config.getCoreSmtpHost(),
                    config.getCoreSmtpPort(),
                    config.getCoreSmtpUsername(),
                    config.getCoreSmtpPassword(),
                    config.getCoreSmtpOriginator(),
                    config.getCoreSmtpPersonalName());
        } catch (MailerException e) {
            logger.error("cannot create mailer instance", e);
            throw new IllegalStateException("cannot create mailer instance", e);
        }

        return mailer;
    }

    @Qualifier
    @Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    public @interface MailerQualifier {}
}
