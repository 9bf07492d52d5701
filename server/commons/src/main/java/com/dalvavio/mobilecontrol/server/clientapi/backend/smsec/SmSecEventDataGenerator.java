/*
 * Turns the threat entries of two successive device scan results into event records. Entries found
 * only in the new result become detected events, and entries found only in the old result become
 * cleaned-up events. generateDifferenceEventData works out which entries differ by keying each
 * result's details on their combined identifier. It passes each differing detail to
 * generateEventData, which picks the event type and severity from the threat type and fills the
 * parameter map. The bean keeps no state between calls.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.smsec;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanDetail;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanResult;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ScanSettings;
import com.dalvavio.mobilecontrol.server.commons.device.scanresult.ThreatType;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventParameter;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * As a stateless EJB with SUPPORTS, it joins the caller's transaction if there is one and
 * otherwise runs without one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
@Interceptors({ DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class })
public class SmSecEventDataGenerator {

    /**
     * generate Event Data sets for differences between two scan results
     */
    public List<EventData> generateDifferenceEventData(ScanResult oldResult, ScanResult newResult, Device device) {

        List<EventData> eventDataList = new ArrayList<>();

        // Callers get an empty, mutable list rather than null when neither result exists.
        if (oldResult == null && newResult == null) {
            // nothing todo
            return eventDataList;
        }

        // no old result exists but we got a new one -> all entries in the new result are new and not in the old result
        if (oldResult == null) {
            // Each detail becomes a detected event; the scan date passed here is not used, because
            // detected events take their date from the detail's quarantine timestamp.
            eventDataList = newResult.getScanDetails().stream()
                    .map((detail) -> generateEventData(device, detail, newResult.getScanSettings(),
                            newResult.getScanDate(), false))
                    .collect(Collectors.toList());
        }
        // an old result exists but the new one is empty -> all entries are cleaned up
        else if (newResult == null) {
            // Without new settings, lowrep and pua cleanups get IMPLICIT false, and the detection
            // date becomes the current time.
            eventDataList = oldResult.getScanDetails().stream()
                    .map((detail) -> generateEventData(device, detail, null, new Date(), true))
                    .collect(Collectors.toList());
        }

        // there were an old and a new result -> compare and generate events for the difference
        else {
            // Collectors.toMap throws IllegalStateException on duplicate keys, so two details
            // sharing a combined identifier within one result make the whole call fail.
            Map<String, ScanDetail> detailMapOld = oldResult.getScanDetails().stream()
                    .collect(Collectors.toMap(ScanDetail::getCombinedIdentifier, scanDetail -> scanDetail));
            Map<String, ScanDetail> detailMapNew = newResult.getScanDetails().stream()
                    .collect(Collectors.toMap(ScanDetail::getCombinedIdentifier, scanDetail -> scanDetail));

            // Example: old keys {A, B} and new keys {B, C} give a detected event for C and a
            // cleaned-up event for A, while B, present in both, yields nothing.
            List<EventData> foundEventDataList = detailMapNew.entrySet().stream()
                    .filter(detailEntry -> !detailMapOld.containsKey(detailEntry.getKey()))
                    .map((detailEntry) -> generateEventData(device, detailEntry.getValue(),
                            newResult.getScanSettings(), newResult.getScanDate(), false))
                    .collect(Collectors.toList());

            // Cleaned-up entries use the new result's settings and scan date, so IMPLICIT reflects
            // the detection settings in force at the new scan.
            List<EventData> cleanedUpEventDataList = detailMapOld.entrySet().stream()
                    .filter(detailEntry -> !detailMapNew.containsKey(detailEntry.getKey()))
                    .map((detailEntry) -> generateEventData(device, detailEntry.getValue(),
                            newResult.getScanSettings(), newResult.getScanDate(), true))
                    .collect(Collectors.toList());

            // Detected events come before cleaned-up ones; within each group the order follows
            // HashMap iteration, not the order in the scan.
            eventDataList.addAll(foundEventDataList);
            eventDataList.addAll(cleanedUpEventDataList);

        }
        return eventDataList;
    }

    /**
     * create key value parameter list and create EventData object
     *
     * @return EventData
     */
    EventData generateEventData(Device device, ScanDetail scanDetail, ScanSettings scanSettings, Date date, boolean cleanedUp) {
        // Parameters are keyed by EventParameter; IMPLICIT is added only for lowrep and pua
        // cleanups.
        Map<EventParameter, Object> parameters = new HashMap<>();

        EventSeverity severity = EventSeverity.LOW;
        EventType eventType = EventType.SMSEC_THREAT_DETECTED;
        // The creation time is always "now" in UTC, separate from the detection time stored under
        // SMSEC_DETECTED_AT.
        String eventCreatedIso8601DateString = ZonedDateTime.now(ZoneOffset.UTC).toString();
        String detectedIso8601DateString = null;

        // On this path the date argument must be non-null, since it is converted directly.
        if (cleanedUp) {
            // date of event should be the scan date
            detectedIso8601DateString = ZonedDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).toString();

            if (ThreatType.lowrep.equals(scanDetail.getThreatType())) {
                // in this case we check if the threat was a result of deactivating lowrep detection
                if (scanSettings != null && !scanSettings.getLowRepAppDetectionEnabled()) {
                    // Example: a lowrep entry vanishes while the new settings have low-reputation
                    // detection off, which gives IMPLICIT true, LOW severity and
                    // SMSEC_LOW_REP_APP_CLEANED_UP.
                    parameters.put(EventParameter.IMPLICIT, true);
                } else {
                    parameters.put(EventParameter.IMPLICIT, false);
                }
                severity = EventSeverity.LOW;
                eventType = EventType.SMSEC_LOW_REP_APP_CLEANED_UP;
            } else if (ThreatType.pua.equals(scanDetail.getThreatType())) {
                // in this case we check if the threat was a result of deactivating pua detection
                if (scanSettings != null && !scanSettings.getPuaDetectionEnabled()) {
                    parameters.put(EventParameter.IMPLICIT, true);
                } else {
                    parameters.put(EventParameter.IMPLICIT, false);
                }
                severity = EventSeverity.MEDIUM;
                eventType = EventType.SMSEC_PUA_CLEANED_UP;
            } else if (ThreatType.suspicious.equals(scanDetail.getThreatType())) {
                severity = EventSeverity.MEDIUM;
                eventType = EventType.SMSEC_THREAT_CLEANED_UP;
            } else {
                // Any threat type other than lowrep, pua or suspicious shares the cleaned-up type
                // with suspicious, so only the severity tells them apart.
                severity = EventSeverity.HIGH;
                eventType = EventType.SMSEC_THREAT_CLEANED_UP;
            }
        } else {
            // date of event should be the detecting date from the client
            detectedIso8601DateString = ZonedDateTime.ofInstant(scanDetail.getAddedToQuarantine().toInstant(), ZoneOffset.UTC).toString();

            if (ThreatType.lowrep.equals(scanDetail.getThreatType())) {
                severity = EventSeverity.LOW;
                eventType = EventType.SMSEC_LOW_REP_APP_DETECTED;
            } else if (ThreatType.pua.equals(scanDetail.getThreatType())) {
                severity = EventSeverity.MEDIUM;
                eventType = EventType.SMSEC_PUA_DETECTED;
            } else if (ThreatType.suspicious.equals(scanDetail.getThreatType())) {
                severity = EventSeverity.MEDIUM;
                eventType = EventType.SMSEC_THREAT_DETECTED;
            } else {
                // As with cleanups, unlisted threat types fall through to HIGH severity.
                severity = EventSeverity.HIGH;
                eventType = EventType.SMSEC_THREAT_DETECTED;
            }
        }
        parameters.put(EventParameter.SMSEC_IDENTIFIER, scanDetail.getIdentifier());
        parameters.put(EventParameter.SMSEC_TYPE, scanDetail.getThreatType().getTransferName());
        // When the detail has no threat name, its plain name is reported instead.
        parameters.put(EventParameter.SMSEC_THREAT, (scanDetail.getThreatName() != null) ? scanDetail.getThreatName() : scanDetail.getName());
        parameters.put(EventParameter.SMSEC_DETECTED_AT, detectedIso8601DateString);

        // The customer is reached through the device's group, so both the device and its group
        // must be present.
        return new EventData(device, device.getDeviceGroup().getCustomer(), eventType, parameters, severity, eventCreatedIso8601DateString);
    }
}
