package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.Date;

import org.jboss.logging.Logger;

public class DeviceLocationTools
{
    public static final String GOOGLE_MAPS_URL = "http://www.google.com/maps?q=%s";

    private static final Logger logger = Logger.getLogger( DeviceLocationTools.class );

    /**
     *
     * @param device
     * @return the sync date of the location property of a <device />
     */
    public static Date getLocationDate( Device device )
    {
        String locationAgeAsString = device.getPropertyValue( "locationAge" );
        if ( locationAgeAsString == null || locationAgeAsString.length() < 1 )
        {
            // no location properties set
            // okay
            return null;
        }

        //location age in milliseconds
        Long locationAge = null;
        //unix timestamp of last sync
        long timestamp = 0;
        Long locationSyncUnixTimestamp = null;

        try
        {
            locationAge = Long.parseLong( locationAgeAsString );
            //location age is in seconds, set to milliseconds
            locationAge *= 1000;
        }
        catch ( NumberFormatException e )
        {
            logger.error( "could not parse location age \"" + locationAgeAsString + "\" for deviceid \"" +
                    device.getDeviceId() + "\"", e );
            // no date determinable
            return null;
        }

        String locationSyncUnixTimestampAsString = device.getPropertyValue( "locationSyncDate" );
        if ( locationSyncUnixTimestampAsString == null || locationSyncUnixTimestampAsString.length() < 1 )
        {
            // no location properties set
            // okay
            return null;
        }

        try
        {
            locationSyncUnixTimestamp = Long.parseLong( locationSyncUnixTimestampAsString );
        }
        catch ( NumberFormatException e )
        {
            logger.error( "could not parse location sync date \"" + locationSyncUnixTimestampAsString +
                    "\" for deviceid \"" + device.getDeviceId() + "\"", e );
            // no date determinable
            return null;
        }

        // subtract the location age from the sync date
        Date syncDate = new Date( locationSyncUnixTimestamp );
        timestamp = syncDate.getTime() - locationAge;

        Date date = new Date( timestamp );

        return date;
    }

    /**
     *
     * @param device
     * @return the google maps link for the device location or null if device has no location
     */
    public static String getUrlForLocation( Device device )
    {
        String location = getLocation( device );
        String url = null;
        if ( location != null )
        {
        	url = String.format( GOOGLE_MAPS_URL, getLocation( device ) );
        }
        return url;
    }

    /**
     *
     * @param device
     * @return the location of a given device, null if no location set
     */
    public static String getLocation( Device device )
    {
        String location = device.getPropertyValue( "location" );
        if ( location == null || location.length() < 1 )
        {
            // no location properties set
            return null;
        }
        //cut of accuracy information
        int index = location.indexOf('(');
        if ( index != - 1 )
        {
            location = location.substring( 0, index );
        }
        //trim whitespaces from end and begin
        return location.trim();
    }

    /**
     *
     * @param device
     * @return accuracy information of the location
     */
    public static String getLocationAccuracy( Device device )
    {
        String location = device.getPropertyValue( "location" );
        if ( location == null || location.length() < 1 )
        {
            // no location properties set
            return null;
        }
        int index = location.indexOf( '(' );
        if ( index == - 1 )
        {
            return null;
        }
        location = location.substring( index );
        location = location.replaceAll( "\\(", "" );
        location = location.replaceAll( "\\)", "" );
        return location;
    }
}
