/*
 * A serializable value holder whose four identity strings are final and set only through the
 * constructor, while the assigned flag is the single field callers can change afterwards.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import java.io.Serializable;

/**
 * A managed Google Play user of a customer and whether it holds a license of one app.
 */
public class AFWAppAssignedUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String firstName;

    private final String lastName;

    private final String email;

    private final String internalAfwId;

    /**
     * Starts false, so a new user counts as holding no license until setAssigned(true) is called.
     */
    private boolean assigned;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public AFWAppAssignedUser(String firstName, String lastName, String email, String internalAfwId) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.internalAfwId = internalAfwId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getInternalAfwId() {
        return internalAfwId;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }
}
