package com.dalvavio.mobilecontrol.server.commons.user;

import java.util.List;

/**
 * A page of users found in a user directory and the number of users matching the search.
 */
public class UserListDTO {

    private final List<UserDTO> items;

    private final int filtered;

    public UserListDTO(List<UserDTO> items, int filtered) {
        this.items = items;
        this.filtered = filtered;
    }

    public List<UserDTO> getItems() {
        return items;
    }

    public int getFiltered() {
        return filtered;
    }
}
