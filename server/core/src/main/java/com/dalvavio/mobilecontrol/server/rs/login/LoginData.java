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
import org.jboss.logging.Logger;

/**
 * This class contains the necessary data of the rs web service login process.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LoginData {

    @JsonIgnore
    private static final Logger logger = Logger.getLogger(LoginData.class);
    
    private Long customerId;
    private String userName;
    private String authToken;
    private Date loginDate;
    private Set<String> rights;
    private Map<String, String> customerProperties;
    
    protected LoginData() {}

    /**
     * Creates a new instance initialized with the given parameters.
     *
     * @param userName the name of the user that performed the login
     * @param rights the rights the user possesses
     * @param loginDate the date of the successful login
     * @param authToken the authentication token to make further requests
     * @param customerId the id of the customer the user belongs to
     */
    public LoginData(String userName, Set<String> rights, Date loginDate, String authToken, Long customerId) {
        super();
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

	public void setCustomerProperty(String propKey, String propValue) {
		if(this.customerProperties == null) {
			this.customerProperties = new HashMap<String, String>();			
		}
		
		this.customerProperties.put(propKey, propValue);
	}

	public String getCustomerProperty(String propKey) {
		if(customerProperties == null)
			return null;
		return customerProperties.get(propKey);
	}

	/**
     * Converts this instance into a json string representation.
     *
     * @return the json string or null if it cannot be written
     */
    public String toJsonString() {
        StringWriter sw = new StringWriter();
        try {
            ObjectMapper om = new ObjectMapper();
            om.writeValue(sw, this);
            return sw.toString();
        } catch (IOException e) {
            logger.error("cannot write rs login data", e);
            return null;
        } finally {
            IOUtils.closeQuietly(sw);
        }
    }

    /**
     * Creates a new LoginData instance from the given json string.
     *
     * @param json the json string representation
     * @return the login data or null if the string is empty or cannot be read
     */
    public static LoginData fromJson(String json) {
        LoginData res = null;
        if (json == null || json.isEmpty()) {
            return res;
        }

        try {
            ObjectMapper om = new ObjectMapper();
            res = om.readValue(json, LoginData.class);
        } catch(IOException e) {
            logger.error("cannot read rs login data", e);
        }
        return res;
    }

   @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoginData [");
        if (customerId != null) {
            builder.append("customerId=");
            builder.append(customerId);
            builder.append(", ");
        }
        if (userName != null) {
            builder.append("username=");
            builder.append(userName);
            builder.append(", ");
        }
        if (authToken != null) {
            builder.append("authToken=");
            builder.append("*****");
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
