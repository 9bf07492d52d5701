/*
 * Flat summary of an admin user for REST responses, copied from an MdmUser: id, names, login name,
 * email and role id. It can be mapped as XML or JSON, and Jackson ignores unknown JSON properties
 * when reading it. The static valueOf(String) parses the JSON form and turns parse failures into a
 * 400.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.logging.Logger;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown=true)
public class RSAdminUserResult {
    /**
     * A static field is not part of the serialized object; it is used only by valueOf to log parse
     * failures.
     */
    @JsonIgnore
    private static final Logger logger = Logger.getLogger(RSAdminUserResult.class);

    @XmlElement(required = true, nillable = false)
    protected Long userId;

    @XmlElement(required = true, nillable = false)
    protected String firstName;

    @XmlElement(required = true, nillable = false)
    protected String lastName;

    @XmlElement(required = true, nillable = false)
    protected String loginName;

    @XmlElement(required = true, nillable = false)
    protected String email;

    @XmlElement(required = true, nillable = false)
    protected Long mdmRoleId;

    /**
     * Default Constructor
     */
    public RSAdminUserResult() {

    }

    /**
     * Constructor
     * @param user
     */
    public RSAdminUserResult(MdmUser user) {
        this.userId  = user.getUserId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.loginName = user.getLoginName();
        this.email = user.getEmail();
        // Only the role's id is kept, and it is read straight from the user's role, so the user
        // must have a role set.
        this.mdmRoleId = user.getMdmRole().getRoleId();
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getMdmRoleId() {
        return mdmRoleId;
    }

    public void setMdmRoleId(Long mdmRoleId) {
        this.mdmRoleId = mdmRoleId;
    }

    /**
     * A public static valueOf(String) is a form JAX-RS can use to build a parameter from a string;
     * malformed JSON gives 400 instead of an IOException.
     */
    public static RSAdminUserResult valueOf(String s) {
        try {
            ObjectMapper om = new ObjectMapper();
            return om.readValue(s, RSAdminUserResult.class);
        } catch (IOException e) {
            logger.error("could not read RSAdminUserResult object", e);
            throw new WebApplicationException(400);
        }
    }
}
