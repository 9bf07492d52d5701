package com.dalvavio.mobilecontrol.server.tools;

public class BooleanParser
{
    private final static int INT_VALUE_0 = 0;
    private final static int INT_VALUE_1 = 1;

    public final static String STRING_VALUE_0 = "0";
    public final static String STRING_VALUE_1 = "1";
    public final static String STRING_VALUE_TRUE = "true";
    public final static String STRING_VALUE_FALSE = "false";

    /**
     * parses the integer value to return a boolean
     * if the value is null, a false value is returned
     * @param value
     * @return true if non null and corresponding to BooleanParser.INT_VALUE_1
     */
    public static boolean isValueTrue( Integer value)
    {
        //using null safe primitive integer unboxing
        if ( value == null)
        {
            return false;
        }
        return (value == INT_VALUE_1);
    }

    /**
     *
     * @param value
     * @param defaultValue
     * @return true if non null and corresponding to BooleanParser.INT_VALUE_1, else defaultValue
     */
    public static boolean isValueTrue( Integer value, boolean defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            return (value == INT_VALUE_1);
        }
    }

    /**
     * parses the string for a boolean value
     * @param value
     * @return true if non null and corresponding to BooleanParser.STRING_VALUE_1 | _TRUE
     */
    public static boolean isValueTrue( String value )
    {
        if ( value == null)
        {
            return false;
        }
        return STRING_VALUE_1.equals( value ) || STRING_VALUE_TRUE.equalsIgnoreCase( value );
    }
    /**
     * parses the string for a boolean value
     * @param value
     * @param defaultValue
     * @return true if non null and corresponding to BooleanParser.STRING_VALUE_1 | _TRUE, defaultValue otherways
     */
    public static boolean isValueTrueOrDefault( String value, boolean defaultValue )
    {
        if ( value == null)
        {
            return defaultValue;
        }
        return STRING_VALUE_1.equals( value ) || STRING_VALUE_TRUE.equalsIgnoreCase( value );
    }

    /**
     * parses a boolean to an integer
     * @param value
     * @return INT_VALUE_1 for corresponding to true, INT_VALUE_0 otherways
     */
    public static int parseInt( Boolean value)
    {
        //using null safe primitive boolean unboxing
        return (value != null && value) ? INT_VALUE_1 : INT_VALUE_0;
    }

    /**
     * parses a boolean to a string
     * @param value
     * @return STRING_VALUE_1 for true otherways STRING_VALUE_0
     */
    public static String parseStringNumber( Boolean value )
    {
        return ( value != null && value) ? STRING_VALUE_1 : STRING_VALUE_0;
    }

    public static String parseStringText( Boolean value )
    {
        return ( value != null && value ) ? STRING_VALUE_TRUE : STRING_VALUE_FALSE;
    }

}
