package com.dalvavio.mobilecontrol.server.commons.central;

/**
 * The sort keys a central list request may name; SortFieldMapping marks the entity attribute each
 * one sorts by.
 */
public enum SortFieldMappingType {
    NAME, EMAIL, CLOUD_ID, EXCHANGE_LOGIN, FROM_EXTERNAL_DIRECTORY, UPDATED_AT
}
