/*
 * Turns text into an Integer and returns null instead of throwing when parsing fails, for example
 * on "12a", an out-of-range value or null input.
 */
package com.dalvavio.mobilecontrol.server.tools;

import org.jboss.logging.Logger;

public class IntegerParser
{
    private static final Logger logger = Logger.getLogger( IntegerParser.class );

    public static Integer parseInt( String value )
    {
        try
        {
            return Integer.parseInt( value );
        }
        catch ( NumberFormatException e )
        {
            logger.trace( "could not parse String to Integer \"" + value + "\"" );
            return null;
        }
    }
}
