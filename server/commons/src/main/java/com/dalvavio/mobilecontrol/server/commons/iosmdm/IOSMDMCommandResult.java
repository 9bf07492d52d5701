package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Result of one iOS MDM command, stored as JSON in the transition property "iosMDMCommandResults".
 * Properties in the JSON without a matching field are skipped.
 */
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

    IOSMDMCommandResult() {
    }

    public IOSMDMCommandResult(String commandName, String result, String errorDescription, Date executionDate) {
        this.commandName = commandName;
        this.result = result;
        this.errorDescription = errorDescription;
        this.executionDate = executionDate;
    }

    public IOSMDMCommandResult(String commandName, String result, Date executionDate) {
        this(commandName, result, null, executionDate);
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
        return executionDate == null ? 0 : executionDate.hashCode();
    }

    /**
     * Equality follows compareTo: same execution date and same command name (ignoring case).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return super.equals(obj);
        }
        return compareTo((IOSMDMCommandResult) obj) == 0;
    }

    /**
     * Results without execution date sort after those with one; equal dates are ordered by command name.
     */
    @Override
    public int compareTo(IOSMDMCommandResult o) {
        if (executionDate == null || o.executionDate == null) {
            return executionDate == null ? (o.executionDate == null ? commandName.compareToIgnoreCase(o.commandName) : 1) : -1;
        }
        int result = executionDate.compareTo(o.executionDate);
        return result != 0 ? result : commandName.compareToIgnoreCase(o.commandName);
    }
}
