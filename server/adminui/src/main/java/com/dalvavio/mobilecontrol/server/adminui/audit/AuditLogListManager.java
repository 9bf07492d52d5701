package com.dalvavio.mobilecontrol.server.adminui.audit;

import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLog;
import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogDatabaseHandler;
import com.dalvavio.mobilecontrol.server.actionauditlog.AuditLogEntryConsumer;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.component.api.UIColumn;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * This class handles the audit log list
 */
@Named("auditLogListManager")
@ViewScoped
public class AuditLogListManager implements Serializable {
    private static final long serialVersionUID = 5072835821444002287L;

    public static final String AUDIT_LOG_FORM_AUDIT_LOG_DATA_TABLE_COL_COUNTER = "auditLogForm:auditLogDataTable:colCounter";
    public static final String AUDIT_LOG_FORM_AUDIT_LOG_DATA_TABLE_COL_DATE = "auditLogForm:auditLogDataTable:colDate";
    /**
     * Replaces the log data of any entry that could not be decrypted.
     */
    public static final String EMPTY_LOG_DATA = "";

    // CDI variables
    @Inject
    private Logger logger;
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;
    @Inject
    private AuditLogDatabaseHandler auditLogDatabaseHandler;

    // Audit log decryption
    private AuditLogEntryConsumer auditLogEntryConsumer;

    // MIN/MAX date
    private Date minDate;
    private Date maxDate;

    // Input parameter for search
    private Date fromDate;
    private Date toDate;

    // Flag used to show result
    private boolean showLogData;

    // Results list
    private List<AuditLog> logData;

    // Filtered results list
    private List<AuditLog> logDataFilter;

    // Pre sort order
    private List<SortMeta> preSortOrder;

    // Used to count decryption errors
    private Integer countDecryptError;

    // Used to count integrity failures
    private Integer countIntegrityFailure;

    // Used to count missing entries
    private Integer countMissingEntry;

    // Helper for Date handling
    private Calendar cal;

    // Map of NodeCounters in current log data result
    // Used to check if log entries for a node may have missing entries
    private HashMap<String, Long> nodeCounterMap;


    /**
     * Runs once when the view-scoped bean is created, so min, max, from and to dates are fixed at
     * the moment the view is opened.
     */
    @PostConstruct
    public void init() {

        logger.debug("init()");

        showLogData = false;

        // Create AuditLogEntryConsumer for current system configuration
        auditLogEntryConsumer = new AuditLogEntryConsumer(mdmSystemConfiguration);

        // One shared Calendar in the default time zone is reused by init and onGetLogData. Each
        // use starts with setTime, so earlier field changes do not carry over.
        cal = Calendar.getInstance();

        // Min date set to beginning of the day at the start of the cleanup interval
        minDate = new Date(getCurrentTimeMillis());
        cal.setTime(minDate);
        // With a cleanup interval of 30 on the 15th, this goes back to the 16th of the previous
        // 31-day month at 00:00:00.000.
        cal.add(Calendar.DATE, -mdmSystemConfiguration.getCoreAuditLogCleanupInterval().intValue());
        // Set time to 0 (beginning of day)
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        minDate = cal.getTime();

        // From date set to beginning of day
        fromDate = new Date(getCurrentTimeMillis());
        cal.setTime(fromDate);
        // Set time to 0 (beginning of day)
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        fromDate = cal.getTime();

        // Max date set to end of the current day
        maxDate = new Date(getCurrentTimeMillis());
        cal.setTime(maxDate);
        // Set time to 23:59:59.999 (end of day)
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        maxDate = cal.getTime();

        // To date set to actual date / time
        toDate = new Date(getCurrentTimeMillis());

        // Define columns to be presorted
        preSortOrder = new ArrayList<>();
        // The column id must match the component id in the view. The result list starts sorted by
        // date in descending order, newest entry first.
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();

        UIComponent columnDate = viewRoot.findComponent(AuditLogListManager.AUDIT_LOG_FORM_AUDIT_LOG_DATA_TABLE_COL_DATE);

        SortMeta sm1 = new SortMeta();
        sm1.setSortBy((UIColumn) columnDate);
        sm1.setSortField("colDate");
        sm1.setSortOrder(SortOrder.DESCENDING);
        preSortOrder.add(sm1);

        resetTempData();
    }

    /**
     * Returns current time in milliseconds
     * @return current time in milliseconds
     */
    public long getCurrentTimeMillis() {
        // Every date in init comes from this method, so overriding it fixes "now" for all four
        // values.
        return System.currentTimeMillis();
    }

    /**
     * Reset temporary data (called on new data set)
     */
    public void resetTempData() {

        // Counters and node map apply to one loaded data set only; onGetLogData clears them before
        // each load.
        countDecryptError = 0;
        countIntegrityFailure = 0;
        countMissingEntry = 0;

        nodeCounterMap = new HashMap<>();
    }

    /**
     * Handler for user click on get log data button.
     * Reads log data from database, decrypt log data
     * information, check entry counter and create
     * the list of audit log entries to display in
     * the current form.
     */
    public void onGetLogData() {

        logger.debug("onGetLogData()");

        // Reset temporary data
        resetTempData();

        // Set seconds and milliseconds to 0 (beginning of minute)
        cal.setTime(fromDate);
        // Both bounds are widened to whole minutes. From 10:15:42 and to 10:20:07 become
        // 10:15:00.000 and 10:20:59.999. A from and to inside the same minute always pass the
        // check below.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        fromDate = cal.getTime();

        // Set seconds to 59 and milliseconds to 999 (end of minute)
        cal.setTime(toDate);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        toDate = cal.getTime();

        // Start date must be earlier or the same as end date
        if (fromDate.after(toDate)) {

            // The temporary data is already reset here, but logData and showLogData keep their
            // previous values.
            Utilities.addGlobalMessageToContext("auditlogging_error_invalidDate", "auditlogging_error_invalidDate", FacesMessage.SEVERITY_ERROR);
            return;
        }

        // Get audit log data from database
        logData = auditLogDatabaseHandler.loadLogData(fromDate.getTime(), toDate.getTime());

        // Worker for decryption key and checksum key to be cleared afterwards
        byte[] decryptkey = null;
        // Both key arrays are filled with zeros in the finally block, on success and on every
        // failure.
        byte[] encryptKeyChecksum = null;

        try {
            // Get audit log crypto keys
            decryptkey = mdmSystemConfiguration.getCoreAuditLogKeyAsByteArray();
            encryptKeyChecksum = mdmSystemConfiguration.getCoreAuditLogChecksumKeyAsByteArray();

            // Worker for node counter validation
            Long lastNodeCounter = null;

            // Counter checks follow the order of logData as loaded, comparing each entry to the
            // previous entry of the same node in this list.
            for (AuditLog entry : logData) {

                // Used to check for "first node entry"
                boolean firstNodeEntry = false;

                // List of detected errors
                List<String> error = new ArrayList<>(3);

                // Check if we have already an entry with same node name in node counter map
                if (nodeCounterMap.containsKey(entry.getNodeName())) {
                    // Get last counter from node counter map
                    lastNodeCounter = nodeCounterMap.get(entry.getNodeName());
                } else {
                    // New node found - missing entry check must be skipped
                    firstNodeEntry = true;
                    // lastNodeCounter is declared outside the loop, so it is cleared here so that
                    // no counter from another node is reused.
                    lastNodeCounter = null;
                }

                // Put actual counter to node counter map
                nodeCounterMap.put(entry.getNodeName(), entry.getCounter());

                // The map already holds this entry's counter, so the next entry of the same node
                // is compared to it even if this entry fails the checks below.
                try {
                    // Generate checksum from entry information
                    String data = entry.toStringNoChecksum();

                    // The HMAC covers the entry text without its checksum field and uses the
                    // checksum key, not the decryption key.
                    String hashChecksum = auditLogEntryConsumer.generateHMacChecksum(encryptKeyChecksum, data);

                    // A null checksum counts as an integrity failure, the same as a mismatch.
                    if (hashChecksum == null || !hashChecksum.equals(entry.getChecksum())) {

                        // Checksums are not identical - integrity failure!
                        error.add(Utilities.getLocalizedMessage("auditlogging_error_checksum_difference"));
                        countIntegrityFailure++;
                    }

                } catch (Exception e) {

                    // Checksum could not be generated - treated as integrity failure
                    error.add(Utilities.getLocalizedMessage("auditlogging_error_checksum_difference"));
                    countIntegrityFailure++;
                }

                // Use lastNodeCounter for missing entry validation
                if (lastNodeCounter != null && lastNodeCounter.equals(Long.MAX_VALUE)) {
                    // Counter wraps around after the maximum value
                    lastNodeCounter = 0L;
                } else if (lastNodeCounter != null && lastNodeCounter.compareTo(Long.MAX_VALUE) < 0) {
                    // The expected counter is the previous counter plus one. After Long.MAX_VALUE
                    // the next expected value is 0.
                    lastNodeCounter++;
                }

                // The first entry of a node in the result is never flagged. Otherwise a null
                // counter on either side, or a gap, counts as missing: previous 41 expects 42, so
                // 44 is flagged once.
                if (!firstNodeEntry && ((lastNodeCounter == null || entry.getCounter() == null) || !lastNodeCounter.equals(entry.getCounter()))) {

                    // Entry counter and the last counter doesn't fit - we may have a missing entry...
                    error.add(Utilities.getLocalizedMessage("auditlogging_error_entry_missing"));
                    countMissingEntry++;
                }

                // Parse encrypted log data
                try {

                    // Store full log data
                    String logDataFull = entry.getLogData();

                    // Split encrypted log data to base64 encoded IV an base64 encoded encrypted data
                    String[] logDataSplitted = logDataFull.split(":");

                    // Try to decode base64 encoded IV
                    byte[] tmpInitVector = Base64.decodeBase64(logDataSplitted[0]);

                    // DECRYPT log data
                    entry.setLogData(new String(AES.decodeAndDecrypt(logDataSplitted[1], decryptkey, tmpInitVector), "UTF-8"));

                } catch (Exception e) {
                    // Decryption failed - clear log data
                    entry.setLogData(EMPTY_LOG_DATA);

                    // Reached for null log data, a value without ':' (no index 1), bad Base64 or a
                    // failed decryption. The entry then shows empty log data.
                    error.add(Utilities.getLocalizedMessage("auditlogging_error_decryption_failure"));
                    countDecryptError++;
                }

                // Every entry gets an error list, which is empty when all checks passed.
                entry.setError(error);
            }

        } catch (Exception e) {

            logger.error("");
            // Any failure outside the per-entry handlers, including a null result list or key
            // loading, stops the remaining entries. The finally block still runs.
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;

        } finally {

            // Clear decrypt key and checksum key
            if (decryptkey != null) {
                // Overwrites the key bytes used for this request so they do not stay in this array
                // after the method ends.
                Arrays.fill(decryptkey, (byte) 0);
            }

            if (encryptKeyChecksum != null) {
                Arrays.fill(encryptKeyChecksum, (byte) 0);
            }

            // Set in finally, so the result area is shown even after an error. It is not set when
            // the date check returns early.
            this.showLogData = true;
        }
    }

    /**
     * Returns the fromDate
     * @return the fromDate
     */
    public Date getFromDate() {
        return fromDate;
    }

    /**
     * Sets the fromDate
     * @param fromDate the fromDate
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * Returns the toDate
     * @return the toDate
     */
    public Date getToDate() {
        return toDate;
    }

    /**
     * Sets the toDate
     * @param toDate the toDate
     */
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Returns the showLogData
     * @return the showLogData
     */
    public boolean isShowLogData() {
        return showLogData;
    }

    /**
     * Sets the showLogData
     * @param showLogData the showLogData
     */
    public void setShowLogData(boolean showLogData) {
        this.showLogData = showLogData;
    }

    /**
     * Returns the minDate
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * Sets the minDate
     * @param minDate the minDate
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * Returns the maxDate
     * @return the maxDate
     */
    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * Sets the maxDate
     * @param maxDate the maxDate
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Returns the logData
     * @return the logData
     */
    public List<AuditLog> getLogData() {
        return logData;
    }

    /**
     * Sets the logData
     * @param logData the logData
     */
    public void setLogData(List<AuditLog> logData) {
        this.logData = logData;
    }

    /**
     * Returns the countDecryptError
     * @return the countDecryptError
     */
    public Integer getCountDecryptError() {
        return countDecryptError;
    }

    /**
     * Sets the countDecryptError
     * @param countDecryptError the countDecryptError
     */
    public void setCountDecryptError(Integer countDecryptError) {
        this.countDecryptError = countDecryptError;
    }

    /**
     * Returns the countIntegrityFailure
     * @return the countIntegrityFailure
     */
    public Integer getCountIntegrityFailure() {
        return countIntegrityFailure;
    }

    /**
     * Sets the countIntegrityFailure
     * @param countIntegrityFailure the countIntegrityFailure
     */
    public void setCountIntegrityFailure(Integer countIntegrityFailure) {
        this.countIntegrityFailure = countIntegrityFailure;
    }

    /**
     * Returns the countMissingEntry
     * @return the countMissingEntry
     */
    public Integer getCountMissingEntry() {
        return countMissingEntry;
    }

    /**
     * Sets the countMissingEntry
     * @param countMissingEntry the countMissingEntry
     */
    public void setCountMissingEntry(Integer countMissingEntry) {
        this.countMissingEntry = countMissingEntry;
    }

    /**
     * getter for log data filter
     * @return the log data filter
     */
    public List<AuditLog> getLogDataFilter() {
        return logDataFilter;
    }

    /**
     * setter for log data filter
     * @param logDataFilter the log data filter
     */
    public void setLogDataFilter(List<AuditLog> logDataFilter) {
        this.logDataFilter = logDataFilter;
    }

    /**
     * getter for pre sort order
     * @return pre sort order
     */
    public List<SortMeta> getPreSortOrder() {
        return preSortOrder;
    }

    /**
     * getter for node counter map
     * @return node counter map
     */
    public HashMap<String, Long> getNodeCounterMap() {
        return nodeCounterMap;
    }

    /**
     * setter for node counter map
     * @param nodeCounterMap HashMap node counter map
     */
    public void setNodeCounterMap(HashMap<String, Long> nodeCounterMap) {
        this.nodeCounterMap = nodeCounterMap;
    }

    /**
     * getter for audit log entry consumer
     * @return AuditLogEntryConsumer instance
     */
    public AuditLogEntryConsumer getAuditLogEntryConsumer() {
        return auditLogEntryConsumer;
    }

}
