/*
 * Holds what a successful REST login knows about the caller: customer id, user name, token, login
 * time, right names and selected customer properties. It converts this to and from JSON so it can
 * live in the string-valued login cache. login builds it with the constructor and
 * setCustomerProperty, then stores the result of toJsonString; authorize and other readers rebuild
 * it with fromJson. toString gives a short summary for logging that masks the user name.
 */
package com.dalvavio.mobilecontrol.server.rs.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Unknown JSON fields are skipped on read, so an entry with extra fields still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginData {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(LoginData.class);

    private Long customerId;

    private String userName;

    private String authToken;

    private Date loginDate;

    private Set<String> rights;

    /**
     * Created by the first setCustomerProperty call, so it stays null until then, and
     * getCustomerProperty allows for that.
     */
    private Map<String, String> customerProperties;

    /**
     * No-argument constructor that Jackson uses to create instances in fromJson.
     */
    protected LoginData() {

    }

    /**
     * Keeps the given rights set itself, not a copy; customer properties are added afterwards
     * through setCustomerProperty.
     */
    public LoginData(final String userName, final Set<String> rights, final Date loginDate, final String authToken, final Long customerId) {
        this.loginDate = loginDate;
        this.rights = rights;
        this.userName = userName;
        this.authToken = authToken;
        this.customerId = customerId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public Set<String> getRights() {
        return rights;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }

    public void setCustomerProperty(final String propKey, final String propValue) {
        if (customerProperties == null) {
            customerProperties = new HashMap<String, String>();
        }
        customerProperties.put(propKey, propValue);
    }

    public String getCustomerProperty(final String propKey) {
        if (customerProperties == null) {
            return null;
        }
        return customerProperties.get(propKey);
    }

    /**
     * Uses a new ObjectMapper on each call; any IOException is logged and turned into a null
     * result.
     */
    public String toJsonString() {
        final StringWriter sw = new StringWriter();
        try {
            final ObjectMapper om = new ObjectMapper();
            om.writeValue(sw, this);
            return sw.toString();
        } catch (final IOException e) {
            logger.error("cannot write rs login data", e);
            return null;
        } finally {
            IOUtils.closeQuietly(sw);
        }
    }

    /**
     * Null or empty input and unreadable JSON all give null rather than an exception.
     */
    public static LoginData fromJson(final String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            final ObjectMapper om = new ObjectMapper();
            return om.readValue(json, LoginData.class);
        } catch (final IOException e) {
            logger.error("cannot read rs login data", e);
            return null;
        }

    }

    /**
     * Null fields are left out. The token and customer properties are never printed, the user name
     * appears only in masked form, and only the number of rights is shown, e.g. "LoginData
     * [customerId=7, username=<masked name>, loginDate=<date>, rightssize=2]".
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("LoginData [");
        if (customerId != null) {
            builder.append("customerId=");
            builder.append(customerId);
            builder.append(", ");
        }
        if (userName != null) {
            builder.append("username=");
            builder.append(com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate(userName));
            builder.append(", ");
        }
        if (loginDate != null) {
            builder.append("loginDate=");
            builder.append(loginDate);
            builder.append(", ");
        }
        if (rights != null) {
            builder.append("rightssize=");
            builder.append(rights.size());
        }
        builder.append("]");
        return builder.toString();
    }
}
