package com.dalvavio.mobilecontrol.server.rs.internalsspuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.user.internal.InternalUser;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

/**
 * Read-side view of an internal SSP user. It has no password field, so the password is never part
 * of this output.
 */
@XmlRootElement
@JsonIgnoreProperties ( ignoreUnknown = true )
public class RSInternalSspUserResult
{
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSInternalSspUserResult.class);

    // The id and the four name and mail fields are marked required for both JAXB and Jackson. The
    // group ids are the only optional field in this class.
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected Long userId;
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected String firstName;
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected String lastName;
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected String loginName;
    @XmlElement(required = true, nillable = false)
    @JsonProperty ( required = true )
    protected String email;
    @XmlElement(required = false, nillable = true)
    @JsonProperty ( required = false )
    protected List<Long> internalSspUserGroupIds;

    /**
     * default constructor
     */
    public RSInternalSspUserResult()
    {
    }

    /**
     * create object by {@link InternalUser} data
     *
     * @param internalUser source data
     */
    public RSInternalSspUserResult(final InternalUser internalUser)
    {
        this.userId = internalUser.getUserId();
        this.firstName = internalUser.getFirstName();
        this.lastName = internalUser.getLastName();
        this.loginName = internalUser.getLoginName();
        this.email = internalUser.getEmail();
        // Each group is reduced to its id, keeping the group collection's iteration order, and
        // duplicates are kept. An empty collection gives an empty list, while the default
        // constructor leaves this field null.
        this.internalSspUserGroupIds = internalUser.getGroups()
                .stream().map(group -> group.getInternalUserGroupId()).collect(Collectors.toList());
    }

    /**
     * @return current unique id of the internal ssp user
     */
    public Long getUserId()
    {
        return userId;
    }

    /**
     * sets the unique id of the internal ssp user
     *
     * @param userId id of the internal ssp user
     */
    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    /**
     * @return first name of the internal ssp user
     */
    public String getFirstName()
    {
        return firstName;
    }

    /**
     * sets the first name of the user
     *
     * @param firstName first name of the user
     */
    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    /**
     * @return last name of the user
     */
    public String getLastName()
    {
        return lastName;
    }

    /**
     * sets the last name of the user
     *
     * @param lastName last name of the user
     */
    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * @return login name of the user
     */
    public String getLoginName()
    {
        return loginName;
    }

    /**
     * Sets the login name of the user
     *
     * @param loginName login name of the user
     */
    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    /**
     * @return Mail of the user
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * Sets the mail of the user
     *
     * @param email mail of the user
     */
    public void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * @return user groups the user is assigned to
     */
    public List<Long> getInternalSspUserGroupIds()
    {
        return internalSspUserGroupIds;
    }

    /**
     * sets the user groups the user is assigned to
     *
     * @param internalSspUserGroupIds user groups the user is assigned to
     */
    public void setInternalSspUserGroupIds(List<Long> internalSspUserGroupIds)
    {
        this.internalSspUserGroupIds = internalSspUserGroupIds;
    }

    /**
     * Transforms string representation to object of {@link RSInternalSspUserResult}
     *
     * @param s string representation of a {@link RSInternalSspUserResult} object
     * @return built {@link RSInternalSspUserResult}
     * @throws WebApplicationException if the object could not be converted
     */
    public static RSInternalSspUserResult valueOf(String s)
    {
        try
        {
            // Malformed JSON is logged and reported as HTTP 400.
            return JSONTools.OBJECT_MAPPER.readValue(s, RSInternalSspUserResult.class);
        }
        catch (IOException e)
        {
            logger.error("could not read RSInternalSspUserResult object", e);
            throw new WebApplicationException(400);
        }
    }
}
