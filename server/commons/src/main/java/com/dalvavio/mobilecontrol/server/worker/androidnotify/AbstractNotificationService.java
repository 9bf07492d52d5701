package com.dalvavio.mobilecontrol.server.worker.androidnotify;

import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;

import java.io.Serializable;

import javax.enterprise.event.Event;
import javax.inject.Inject;

/**
 * Base for the Android push services. Subclasses share the injected HTTP connection factory,
 * configuration and error event channel, and put payload values under the keys below.
 */
public abstract class AbstractNotificationService implements Serializable {

    private static final long serialVersionUID = -2360806940177781839L;

    /**
     * key name for notification message's payload key where the command is
     * stored in
     */
    public static final String CMD_KEY = "cmd";

    /**
     * command to start the mc sync service
     */
    public static final String CMD_SYNC = "sync";
    
    /**
     * key name for Android notification message's certificate hash values
     */
    public static final String CERT_HASH_KEY = "ch";
    
    public static final String MSG_TIMESTAMP_KEY = "ts";

    @Inject
    protected HttpConnectionFactory httpConnectionFactory;

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected Event<ErrorEvent> errorEvents;

    /**
     * The caller supplies the timestamp so that every service sends the same "ts" value for one
     * sync attempt.
     */
    public abstract AndroidNotificationResult sendSyncCommand(final Device aDevice, final String anEsid,
            final String cert, final Long timestamp);
}
