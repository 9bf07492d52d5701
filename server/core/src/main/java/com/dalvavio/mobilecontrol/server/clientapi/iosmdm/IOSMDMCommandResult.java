/*
 * Holds the outcome of one command on a device (its name, a result string, an optional error text
 * and when it ran) and can be read from JSON by Jackson, which skips unknown properties. Results
 * sort by execution date, earliest first, then by command name ignoring case, with undated results
 * last, and equals and hashCode follow that ordering.
 */
package com.dalvavio.mobilecontrol.server.clientapi.iosmdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IOSMDMCommandResult implements Comparable<IOSMDMCommandResult> {

    @JsonProperty("commandName")
    private String commandName;

    @JsonProperty("result")
    private String result;

    @JsonProperty(value = "errorDescription", required = false)
    private String errorDescription;

    @JsonProperty("executionDate")
    private Date executionDate;


    IOSMDMCommandResult(){}

    public IOSMDMCommandResult(String pCommandName, String pResult, String pErrorDescription, Date pExecutionDate) {
        this.commandName = pCommandName;
        this.result = pResult;
        this.errorDescription = pErrorDescription;
        this.executionDate = pExecutionDate;
    }

    IOSMDMCommandResult(String pCommandName, String pResult, Date pExecutionDate) {
        this.commandName = pCommandName;
        this.result = pResult;
        this.errorDescription = null;
        this.executionDate = pExecutionDate;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getResult() {
        return result;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    @Override
    public int hashCode() {
        // Hashes the date alone, so results that compareTo treats as equal also hash alike; every
        // undated result hashes to 0.
        return executionDate == null ? 0 : executionDate.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // For null or an object of another class, Object.equals compares identity, which gives
        // false here.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return super.equals(obj);
        }
        // The result string and error text are not compared, so results named DeviceLock and
        // devicelock with the same execution date are equal.
        return compareTo((IOSMDMCommandResult)obj) == 0;
    }

    @Override
    public int compareTo(IOSMDMCommandResult o) {
        int result;

        // results without execution date sort after those with one
        if (getExecutionDate() == null && o.getExecutionDate() != null) {
            return 1;
        } else if (getExecutionDate() != null && o.getExecutionDate() == null) {
            return -1;
        } else if (getExecutionDate() == null && o.getExecutionDate() == null) {
            return getCommandName().compareToIgnoreCase(o.getCommandName());
        }
        // Both dated: the earlier one comes first, and a tie on the instant falls back to the
        // name, so ClearPasscode sorts before DeviceLock.
        result = getExecutionDate().compareTo(o.getExecutionDate());
        if (result == 0) {
            result = getCommandName().compareToIgnoreCase(o.getCommandName());
        }
        return result;
    }
}
