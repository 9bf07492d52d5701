package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

import java.util.Date;

import org.jboss.logging.Logger;

/**
 * Tools class to get device locations informations
 */
public class DeviceLocationTools {
    /**
     * %s is filled with the text from getLocation exactly as returned.
     */
    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    private static final Logger logger = Logger.getLogger(DeviceLocationTools.class);


    /**
     * Returns the date of the last device location.
     *
     * @param device the device
     * @return the date of the last location or <code>null</code> if no location is available
     */
    public static Date getLocationDate(Device device) {
        // locationAge holds the age of the fix in seconds; a missing or empty value yields null.
        String locationAgeAsString = device.getPropertyValue("locationAge");
        if (locationAgeAsString == null || locationAgeAsString.length() < 1) {
            return null;
        }

        // try to parse the location age, that is provided in seconds
        Long locationAge = null;
        try {
            // A negative age parses fine and produces a date after the sync date.
            locationAge = Long.parseLong(locationAgeAsString);
        } catch (NumberFormatException e) {
            logger.error("could not parse location age \"" + locationAgeAsString +
                    "\" for deviceid \"" + device.getDeviceId() + "\"", e);
            return null;
        }

        // internally there are only milliseconds, so convert the age to milliseconds
        locationAge = locationAge * 1000;

        // For example, an age of 90 s becomes 90000 ms, and a sync value of 1000000 gives a
        // location time of 910000 ms.
        long timestamp = 0;
        Long locationSyncUnixTimestamp = null;
        String locationSyncUnixTimestampAsString = device.getPropertyValue("locationSyncDate");
        if (locationSyncUnixTimestampAsString == null || locationSyncUnixTimestampAsString.length() < 1) {
            return null;
        }

        // try to parse the location sync date
        try {
            // Passed straight to Date(long), so this value is taken as milliseconds since the
            // epoch, not seconds.
            locationSyncUnixTimestamp = Long.parseLong(locationSyncUnixTimestampAsString);
        } catch (NumberFormatException e) {
            logger.error("could not parse location sync date \"" + locationSyncUnixTimestampAsString +
                    "\" for deviceid \"" + device.getDeviceId() + "\"", e);
            return null;
        }

        // create a Date instance with the location sync date
        Date syncDate = new Date(locationSyncUnixTimestamp);

        // compute the location date by subtracting the age from the sync date
        timestamp = syncDate.getTime() - locationAge;
        return new Date(timestamp);
    }

    /**
     * Returns the url to show a map view of the devices location
     *
     * @param device the device instance
     * @return the url
     */
    public static String getUrlForLocation(Device device) {
        String location = getLocation(device);
        String url = null;

        if (location != null) {
            url = String.format(GOOGLE_MAPS_URL, getLocation(device));
        }

        return url;
    }

    /**
     * Returns the location of the given device
     *
     * @param device the device instance
     * @return the location or <code>null</code> if it is not available
     */
    public static String getLocation(Device device) {
        // The property has the form "position (accuracy)". The part before the first '(' is kept
        // and trimmed, so "51.5,-0.1 (20m)" gives "51.5,-0.1". A value starting with '(' gives an
        // empty string, not null.
        String location = device.getPropertyValue("location");
        if (location == null || location.length() < 1) {
            return null;
        } else {
            int index = location.indexOf('(');
            if (index != -1) {
                location = location.substring(0, index);
            }
            return location.trim();
        }
    }

    /**
     * Returns the accuracy of the location.
     *
     * @param device the device
     * @return the accuracy of the location or <code>null</code> if no location is available
     */
    public static String getLocationAccuracy(Device device) {
        // Takes the text from the first '(' onward and removes every parenthesis, without
        // trimming: "51.5,-0.1 (20m)" gives "20m". Returns null when there is no '('.
        String location = device.getPropertyValue("location");

        if (location == null || location.length() < 1) {
            return null;
        }

        int index = location.indexOf('(');

        if (index == -1) {
            return null;
        }

        location = location.substring(index);
        // replaceAll takes a regex, so the parenthesis has to be escaped.
        location = location.replaceAll("\\(", "");
        location = location.replaceAll("\\)", "");

        return location;
    }

    /**
     * Builds the value of the device property "location" from a location an iOS device reported, in the form
     * "latitude,longitude(+-accuracym)" that {@link #getLocation(Device)} and {@link #getLocationAccuracy(Device)}
     * read.
     */
    public static String locationStringFromIosResponse(double latitude, double longitude, double accuracy) {
        return latitude + "," + longitude + "(+-" + accuracy + "m)";
    }
}
