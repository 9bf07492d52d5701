package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Replace;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Source;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Target;

import java.util.List;

import org.jboss.logging.Logger;

/**
 * Provides protocol specific functionality that is not properly included by the message
 * elements.
 */
public final class ProtocolTools {
    private static Logger logger = Logger.getLogger(ProtocolTools.class);
    
    public static final String ALERT_TYPE_USER_UNENROLLED = "com.microsoft:mdm.unenrollment.userrequest";
    
    private ProtocolTools(){
        // do nothing
    }
    
    /**
     * This method tries to extract the pure IMEI from a LocUri.
     * The LocUri may carry a prefix "IMEI:".
     * 
     * @param locUri The locUri from the XML message (SyncML Header/Source/LocURI/).
     * @return The IMEI without the prefix "IMEI:", the unchanged locUri if it has no
     *         such prefix, or null if locUri is null.
     */
    static public String getImeiFromLocUri(String locUri){
        if (locUri == null){
            return null;
        }
        
        final String prefix = "IMEI:";

        // The prefix match is case-sensitive: "imei:123" comes back unchanged, and "IMEI:" alone
        // gives "".
        if (locUri.startsWith(prefix)){
            return locUri.substring(prefix.length(), locUri.length());
        }else{
            return locUri;
        }
    }
    
    /**
     * Finds the Alert representing session initiation message.
     * 
     * @param body The SyncBody from which to extract
     * @return The alert that represents session initiation or null if not found
     */
    static public Alert getInitiationAlert(SyncBody body){
        List<Alert> alertList = body.getAlertList();
        logger.debug("getInitiationAlert(): " + alertList.size() + " alerts in list");
        
        for (Alert alert:alertList){
            String data = alert.getData().getContent();
            // Alerts with null or non-numeric data are skipped rather than failing the whole
            // lookup.
            if (data == null){
                logger.debug("getInitiationAlert(): data is null, skipping...");
                continue;
            }
            
            int code;
            try{
                code = Integer.parseInt(data);
            }catch (NumberFormatException e){
                logger.debug("getInitiationAlert(): could not parse alert code: "+e.getMessage());
                continue;
            }
                
            // 1201: client initiated, 1200: server initiated, 1223: session abort
            if (code == 1201 
                    || code == 1200 
                    || code == 1223){
                logger.debug("getInitiationAlert(): found initiation alert: "+alert);
                return alert;
            }
        }
        
        logger.debug("getInitiationAlert(): no initiation alert found");
        
        return null;
    }
    
    /**
     * Checks if an alert is a client triggered alert.
     * 
     * @param alert The alert to check
     * @return True if alert is client triggered, false if alert is of a different type
     *         or if alert is null.
     */
    static public boolean isClientTriggered(Alert alert){
        if (alert == null){
            return false;
        }
        
        // Unlike getInitiationAlert, this parse is unguarded: content that is null or not numeric
        // throws NumberFormatException. An alert returned by getInitiationAlert always parses
        // here. The same applies to isServerTriggered and isSessionAbort.
        int code = Integer.parseInt(alert.getData().getContent());
        return code == 1201;
    }
    
    /**
     * Checks if an alert is a server triggered alert.
     * 
     * @param alert The alert to check
     * @return True if alert is server triggered, false if alert is of a different type
     *         or if alert is null.
     */
    static public boolean isServerTriggered(Alert alert){
        if (alert == null){
            return false;
        }
        
        int code = Integer.parseInt(alert.getData().getContent());
        return code == 1200;
    }
    
    /**
     * Checks if an alert is a session abort alert.
     * 
     * @param alert The alert to check
     * @return True if alert represents abort, false if alert is of a different type
     *         or if alert is null.
     */
    static public boolean isSessionAbort(Alert alert){
        if (alert == null){
            return false;
        }
        
        int code = Integer.parseInt(alert.getData().getContent());
        return code == 1223;
    }
    
    /**
     * True only if some alert has code 1226 and one of its items has a meta type equal to
     * ALERT_TYPE_USER_UNENROLLED. Alerts with null or non-numeric data are skipped.
     */
    static public boolean isUserUnenrolledRequest(SyncML request) {    
        List<Alert> alerts = request.getSyncBody().getAlertList();
        
        for (Alert alert : alerts) {
            String data = alert.getData().getContent();
            int code = 0;    
            
            if (data == null) {
                continue;
            }
            
            try {
                code = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                continue;
            }
            
            if (code != 1226) {
                continue;
            }
            
            for (Item item : alert.getItems()) {
                // Calling equals on the constant means a null meta type just fails to match.
                if (ALERT_TYPE_USER_UNENROLLED.equals(item.getMeta().getType())) {
                    return true;
                }
            }
        }    
        
        return false;
    }
    
    /**
     * Creates a Source object from a target, taking over the LocUri.
     * 
     * @param target The Target object from which to take over the information
     * @return The newly created Source object holding <code>target</code>s LocUri
     */
    static public Source sourceFromTarget(Target target){
        return new Source(target.getLocURI(), target.getLocName());
    }
    
    /**
     * Creates a Target object from a source, taking over the LocUri.
     * 
     * @param source The Source object from which to take over the information
     * @return The newly created Target object holding <code>source</code>s LocUri
     */
    static public Target targetFromSource(Source source){
        return new Target(source.getLocURI(), source.getLocName(), null);
    }
    
    /**
     * @param body The SyncBody from which to extract
     * @return The getDevInfo replace command that usually has to be 
     * the first command object of the SyncBody.
     * If such a command does not exist, null is returned.
     */
    static public Replace getDevInfoReplace(SyncBody body){
        List<AbstractCommand> commands = body.getCommandList();
        logger.debug("getDevInfoReplace(): " + commands.size() + " commands in list");
        
        // According to specs, order should not be important.
        // so we search the complete command List
        for (AbstractCommand cmd: commands){
            // The first Replace of any kind is returned. Its target is not checked, so a later
            // Replace is never seen.
            if (cmd instanceof Replace){
                logger.debug("getDevInfoReplace(): Replace command found");
                return (Replace)cmd;
            }
        }
        logger.debug("getDevInfoReplace(): no replace command found");
        return null;
    }
    
    /**
     * Create an alert representing an abort message.
     * 
     * @param cmdId Command ID that identifies the session (and grants uniqueness in 
     *              on specific session)
     * @return The alert object to send
     */
    static public Alert createSessionAbort(long cmdId){
        Alert abort = new Alert(cmdId);
        // The code written here is 1223, which is the same value isSessionAbort and
        // getInitiationAlert test for.
        abort.setData(new Data(Integer.toString(1223)));
        return abort;
    }
    
    /**
     * Create an alert representing a next message notification.
     * 
     * @param cmdId Command ID that identifies the session (and grants uniqueness in 
     *              on specific session)
     * @return The alert object to send
     */
    static public Alert createNextMessageAlert(long cmdId){
        Alert alert = new Alert(cmdId);
        alert.setData(new Data(Integer.toString(1222)));
        return alert;
    }
    
    /**
     * Create a status report for an Alert.
     * 
     * @param alert The original alert that had the message to acknowledge
     * @param cmdId Command ID that identifies the session (and grants uniqueness in 
     *              on specific session)
     * @param msgRef The message reference (extract from header of received message)
     * @param statusCode The status code to report
     * @return The status object created
     */
    static public Status createStatusForAlert(Alert alert, long cmdId, 
                                              String msgRef, int statusCode){
        Status status = new Status(cmdId);
        // CmdRef links this status to the alert's CmdID, while cmdId numbers the status itself.
        // The status code is written as decimal text, for example 200 becomes "200".
        status.setCmdRef(alert.getCmdID().toString());
        status.setMsgRef(msgRef);
        status.setCmd(alert.getCommandName());
        status.setData(new Data(Integer.toString(statusCode)));
        return status;
    }
}
