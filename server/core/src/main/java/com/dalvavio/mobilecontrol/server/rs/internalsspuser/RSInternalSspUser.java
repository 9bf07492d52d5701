package com.dalvavio.mobilecontrol.server.rs.internalsspuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * User data sent by a client for an internal SSP user. Unlike the result classes, it carries a
 * password and a welcome-mail flag.
 */
@XmlRootElement
@JsonIgnoreProperties ( ignoreUnknown = true )
public class RSInternalSspUser
{
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSInternalSspUser.class);

    @XmlElement(required = true, nillable = false)
    protected String firstName;
    @XmlElement(required = true, nillable = false)
    protected String lastName;
    @XmlElement(required = true, nillable = false)
    protected String loginName;
    @XmlElement(required = true, nillable = false)
    protected String email;
    // The password is optional, so it may be null after parsing.
    @XmlElement(required = false, nillable = false)
    protected String password;
    // This is a primitive, so leaving it out of the JSON reads as false and no welcome mail is
    // requested.
    @XmlElement(required = false, nillable = false)
    protected boolean sendWelcomeMail;
    // The element is required yet nillable: it may be present as null, so readers must handle a
    // null list.
    @XmlElement(required = true, nillable = true)
    protected List<Long> internalSspUserGroupIds;

    /**
     * @return current first name of the user
     * */
    public String getFirstName()
    {
        return firstName;
    }

    /**
     * @param firstName first name of the user
     * */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return current last name of the user
     * */
    public String getLastName()
    {
        return lastName;
    }

    /**
     * @param lastName last name of the user
     * */
    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * @return current login name of the user
     * */
    public String getLoginName()
    {
        return loginName;
    }

    /**
     * @param loginName login name of the user
     * */
    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    /**
     * @return current mail of the user
     * */
    public String getEmail()
    {
        return email;
    }

    /**
     * @param email Mail of the user
     * */
    public void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * @return current password of the user
     * */
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password password of the user
     * */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return Groups the user is assigned to
     * */
    public List<Long> getInternalSspUserGroupIds()
    {
        return internalSspUserGroupIds;
    }

    /**
     * @param internalSspUserGroupIds Groups the user is assigned to
     * */
    public void setInternalSspUserGroupIds(List<Long> internalSspUserGroupIds)
    {
        this.internalSspUserGroupIds = internalSspUserGroupIds;
    }

    /**
     * @return true if the welcome mail should send
     * */
    public boolean isSendWelcomeMail()
    {
        return sendWelcomeMail;
    }

    /**
     * @param sendWelcomeMail should the welcome mail send
     * */
    public void setSendWelcomeMail(boolean sendWelcomeMail)
    {
        this.sendWelcomeMail = sendWelcomeMail;
    }

    /**
     * Transforms string representation to object of {@link RSInternalSspUser}
     *
     * @param s string representation of a {@link RSInternalSspUser} object
     * @return built {@link RSInternalSspUser}
     * @throws WebApplicationException if the object could not be converted
     */
    public static RSInternalSspUser valueOf(String s)
    {
        // The IOException is logged and the caller receives HTTP 400 without details.
        try
        {
            return JSONTools.OBJECT_MAPPER.readValue(s, RSInternalSspUser.class);
        }
        catch (IOException e)
        {
            logger.error("could not read RSInternalSspUser object", e);
            throw new WebApplicationException(400);
        }
    }
}
