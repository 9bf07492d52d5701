package com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.event;

/**
 * CDI event: a device's state is to be reported to the mobile threat defense partner of its customer. The last
 * two values are the trigger's details, where it has any.
 */
public class MTDRequestEvent {

    private final Long deviceId;
    private final Long customerId;
    private final MTDRequestEventTrigger trigger;
    private final String detailKey;
    private final String detailValue;

    public MTDRequestEvent(Long deviceId, Long customerId, MTDRequestEventTrigger trigger, String detailKey,
                           String detailValue) {
        this.deviceId = deviceId;
        this.customerId = customerId;
        this.trigger = trigger;
        this.detailKey = detailKey;
        this.detailValue = detailValue;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public MTDRequestEventTrigger getTrigger() {
        return trigger;
    }

    public String getDetailKey() {
        return detailKey;
    }

    public String getDetailValue() {
        return detailValue;
    }

    @Override
    public String toString() {
        return "MTDRequestEvent [deviceId=" + deviceId + ", customerId=" + customerId + ", trigger=" + trigger + "]";
    }
}
