package com.dalvavio.mobilecontrol.server.commons.tools;

import org.jboss.logging.Logger;

public class IntegerParser
{
    private static final Logger LOGGER = Logger.getLogger( IntegerParser.class );

    /**
     * parse the given String to an Integer
     * @return null if the String cannot be parsed to a valid Integer
     */
    public static Integer parseInt(String integer){
        try{
            return Integer.parseInt( integer );
        }catch ( NumberFormatException e){
            LOGGER.trace( "could not parse String to Integer \"" + integer + "\"" );
            return null;
        }
    }

}
