package com.dalvavio.mobilecontrol.server.commons.mail;

/**
 * This provider provides all email and smtp related settings.
 */
public interface MailPropertiesProvider {

    /**
     * returns the username for sending emails
     *
     * @return smtp username
     */
    String getSmtpUser();

    /**
     * returns the hostname
     *
     * @return smtp hostname
     */
    String getSmtpHost();

    /**
     * returns the port for connecting to smtp host
     *
     * @return smtp port
     */
    Integer getSmtpPort();

    /**
     * returns the senders email address
     *
     * @return email address of sender
     */
    String getSmtpEmailOriginator();

    /**
     * returns the personal name of sender
     *
     * @return personal name of sender
     */
    String getSmtpPersonalName();

    /**
     * returns the password for smtp authentication
     *
     * @return password
     */
    String getSmtpPassword();

}
