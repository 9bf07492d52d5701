/*
 * Turns Graph user JSON into serializable value objects: fromJsonArray walks the array and hands
 * each element to fromJsonObj, which copies six string fields. The class has no setters, so a
 * user's state is fixed once the factory returns it.
 */
package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * A user of the Azure directory with the fields the user queries select.
 */
public class AzureUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String displayName;

    private String mail;

    private String givenName;

    private String surname;

    private String userPrincipalName;

    /**
     * Any of the six properties that is absent or not a JSON string leaves its field null. No
     * property is required, so an empty object yields a user with every field null.
     */
    public static AzureUser fromJsonObj(final JsonObject obj) {
        AzureUser user = new AzureUser();
        user.id = obj.getString("id", null);
        user.displayName = obj.getString("displayName", null);
        user.mail = obj.getString("mail", null);
        user.givenName = obj.getString("givenName", null);
        user.surname = obj.getString("surname", null);
        user.userPrincipalName = obj.getString("userPrincipalName", null);
        return user;
    }

    public static List<AzureUser> fromJsonArray(final JsonArray array) {
        List<AzureUser> users = new ArrayList<>();
        // Each array element must be a JSON object, and the result keeps the array's order.
        for (JsonObject obj : array.getValuesAs(JsonObject.class)) {
            users.add(fromJsonObj(obj));
        }
        return users;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMail() {
        return mail;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }
}
