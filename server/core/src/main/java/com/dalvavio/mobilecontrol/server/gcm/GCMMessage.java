/*
 * Holds one outgoing GCM message: its time to live, delay-while-idle flag and collapse key are
 * fixed at construction, plus a key/value payload that GCMConnectionManager.sendMessage writes as
 * data.-prefixed form fields.
 */
package com.dalvavio.mobilecontrol.server.gcm;

import java.util.HashMap;
import java.util.Map;

public class GCMMessage {

    /** Message data. */
    private Map<String, String> messageData;
    private int timeToLive;
    private boolean delayWhileIdle;
    private String collapseKey;


    public GCMMessage(int timeToLive, boolean delayWhileIdle, String collapseKey) {
        this.timeToLive = timeToLive;
        this.delayWhileIdle = delayWhileIdle;
        this.collapseKey = collapseKey;
        messageData = new HashMap<String, String>();
    }

    public void addMessageData(String dataKey, String dataValue){
        // A repeated key replaces the earlier value, since the payload is a HashMap.
        messageData.put(dataKey, dataValue);
    }


    /**
     * Returns the map itself, so changes made through it change the message.
     */
    public Map<String,String> getMessageData(){
        return messageData;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public boolean isDelayWhileIdle() {
        return delayWhileIdle;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    @Override
    public String toString() {
        return "GCMMessage [messageData=" + messageData + ", timeToLive=" + timeToLive + ", delayWhileIdle=" + delayWhileIdle
                + ", collapseKey=" + collapseKey + "]";
    }
}
