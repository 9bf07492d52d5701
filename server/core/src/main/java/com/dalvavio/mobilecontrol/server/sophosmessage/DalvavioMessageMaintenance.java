/*
 * Fetches the vendor messages as a JSON array over HTTP through the configured proxy. It then
 * replaces all stored messages with them in a transaction of its own. An IOException during the
 * fetch is logged as a warning, and nothing is deleted.
 */
package com.dalvavio.mobilecontrol.server.sophosmessage;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * Part of the daily maintenance: fetches the vendor messages (a JSON array) from the configured
 * address and replaces the stored ones with them. If the address cannot be reached, the stored
 * messages stay.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class DalvavioMessageMaintenance {

    private static final Logger LOGGER = Logger.getLogger(DalvavioMessageMaintenance.class);

    @Inject
    private MdmSystemConfiguration config;

    @PersistenceContext
    private EntityManager em;

    /**
     * REQUIRES_NEW makes the delete and the inserts commit or roll back together, apart from any
     * transaction the caller holds.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void doWork() {
        final List<DalvavioMessage> messages;
        try {
            messages = fetch(config.getCoreDalvavioMessagesUrl());
        } catch (IOException e) {
            LOGGER.warn("could not request dalvavio messages from " + config.getCoreDalvavioMessagesUrl() + ": " + e.getMessage());
            return;
        }
        // The fetch finishes before this delete, so a failed request leaves the table untouched. A
        // successfully fetched empty array still clears it.
        em.createQuery("delete from DalvavioMessage").executeUpdate();
        for (final DalvavioMessage message : messages) {
            // The id from the JSON is dropped so that persist inserts a new row with a
            // database-generated id, instead of treating the message as an existing entity.
            message.setMessageId(null);
            message.setInsertedBy("system");
            em.persist(message);
        }
        LOGGER.info(messages.size() + " dalvavio messages stored");
    }

    private List<DalvavioMessage> fetch(final String address) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(config.getCoreHttpProxy());
        connection.setConnectTimeout(config.getCoreHttpConnectTimeout());
        // The read timeout reuses the connect timeout value.
        connection.setReadTimeout(config.getCoreHttpConnectTimeout());
        try (InputStream in = connection.getInputStream()) {
            // Arrays.asList returns a fixed-size view of the array. That is enough here, because
            // doWork only iterates the list.
            return Arrays.asList(new ObjectMapper().readValue(in, DalvavioMessage[].class));
        } finally {
            connection.disconnect();
        }
    }
}
