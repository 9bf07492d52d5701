package com.dalvavio.mobilecontrol.server.rs.internalsspuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Extends the user result with audit dates and names, the failed login count and the last login
 * date.
 */
@XmlRootElement
@JsonIgnoreProperties ( ignoreUnknown = true )
public class RSInternalSspUserResultDetail
        extends RSInternalSspUserResult
{
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSInternalSspUserResultDetail.class);

    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected Date updateDate;
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected Date insertDate;
    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected String updatedby;
    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected String insertedby;
    // This is a primitive int, so an absent value reads as 0. After parsing, 0 does not tell "no
    // failures" apart from "not sent".
    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected int failedLoginAttempts;
    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected Date lastLoginDate;

    /**
     * default constructor
     */
    public RSInternalSspUserResultDetail()
    {
        super();
    }

    /**
     * create object from {@link InternalUser}
     *
     * @param user source data
     */
    public RSInternalSspUserResultDetail(final InternalUser user)
    {
        // The base constructor copies the id, names, mail and group ids first, so the user's group
        // collection must be non-null here too.
        super(user);

        // The Date fields hold the instances returned by the user's getters; no copies are made
        // here.
        this.updateDate = user.getUpdateDate();
        this.insertDate = user.getInsertDate();
        this.updatedby = user.getUpdatedBy();
        this.insertedby = user.getInsertedBy();
        this.failedLoginAttempts = user.getFailedLoginAttempts();
        this.lastLoginDate = user.getLastLoginDate();
    }

    /**
     * @return last Date of changing the user
     */
    public Date getUpdateDate()
    {
        return updateDate;
    }

    /**
     * sets the last date of changing the user
     *
     * @param updateDate last date of changing the user
     */
    public void setUpdateDate(Date updateDate)
    {
        this.updateDate = updateDate;
    }

    /**
     * @return Date of the creation of the user
     */
    public Date getInsertDate()
    {
        return insertDate;
    }

    /**
     * sets the date of creation of the user
     *
     * @param insertDate date of creation of the user
     */
    public void setInsertDate(Date insertDate)
    {
        this.insertDate = insertDate;
    }

    /**
     * @return login name of admin who changed the user last
     */
    public String getUpdatedby()
    {
        return updatedby;
    }

    /**
     * Sets the admin who changed the user last
     *
     * @param updatedby admin login who changed the user last
     */
    public void setUpdatedby(String updatedby)
    {
        this.updatedby = updatedby;
    }

    /**
     * @return login name of admin who created the user
     */
    public String getInsertedby()
    {
        return insertedby;
    }

    /**
     * sets the admin who created the user
     *
     * @param insertedby admin login who created the user
     */
    public void setInsertedby(String insertedby)
    {
        this.insertedby = insertedby;
    }

    /**
     * @return number of failed login attempts
     */
    public int getFailedLoginAttempts()
    {
        return failedLoginAttempts;
    }

    /**
     * Set number of failed login attempts
     *
     * @param failedLoginAttempts number of failed login attempts
     */
    public void setFailedLoginAttempts(int failedLoginAttempts)
    {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    /**
     * @return the last login Date
     */
    public Date getLastLoginDate()
    {
        return lastLoginDate;
    }

    /**
     * sets the last login date
     *
     * @param lastLoginDate last login date
     */
    public void setLastLoginDate(Date lastLoginDate)
    {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * Transforms string representation to object of {@link RSInternalSspUserResultDetail}
     *
     * @param s string representation of a {@link RSInternalSspUserResultDetail} object
     * @return built {@link RSInternalSspUserResultDetail}
     * @throws WebApplicationException if the object could not be converted
     */
    public static RSInternalSspUserResultDetail valueOf(String s)
    {
        try
        {
            // This declaration hides the base valueOf, so parsing yields the detail type with its
            // audit and login fields. Failures map to HTTP 400.
            return JSONTools.OBJECT_MAPPER.readValue(s, RSInternalSspUserResultDetail.class);
        }
        catch (IOException e)
        {
            logger.error("could not read RSInternalSspUserResultDetail object", e);
            throw new WebApplicationException(400);
        }
    }
}
