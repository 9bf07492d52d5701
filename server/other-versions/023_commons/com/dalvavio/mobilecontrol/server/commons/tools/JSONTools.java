/*
 * Converts objects to and from JSON with Jackson, creating a fresh ObjectMapper on each call.
 * Every method returns null on any exception instead of throwing, and the readers also return null
 * for empty input. A null result can therefore mean empty input, a failed mapping or a null value.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;

public class JSONTools
{
    public static String toJsonString( final Object object)
    {
        try{
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString( object );
        }catch (final Exception e){
            return null;
        }
    }

    public static String toJsonStringB64( final Object object)
    {
        try{
            final ObjectMapper mapper = new ObjectMapper();
            final byte[] json = mapper.writeValueAsBytes( object );

            // The JSON bytes are Base64-encoded into a single string.
            return Base64.encodeBase64String( json );
        }catch (final Exception e){
            return null;
        }
    }

    public static byte[] toJsonAsByteArray(final Object object){
        try{
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsBytes( object );
        }catch (final Exception e ){
            return null;
        }
    }

    /**
     * Reverse of toJsonStringB64: decodes the Base64 text and delegates to the byte-array
     * overload, which returns null if the decoded array is empty.
     */
    public static <T> T fromJsonB64(final String data, final Class<T> type){
        if(data==null || data.isEmpty()){
            return null;
        }

        try{
            final byte[] json = Base64.decodeBase64( data );
            return fromJson( json, type );
        }catch (final Exception e){
            return null;
        }
    }

    public static <T> T fromJson(final String data, final Class<T> type){
        if(StringUtils.isBlank(data)){
            return null;
        }

        try{
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue( data, type );
        }catch (final Exception e){
            return null;
        }
    }

    public static <T> T fromJson(final byte[] data, final Class<T> type){
        if(ArrayUtils.isEmpty( data )){
            return null;
        }

        try{
            final ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue( data, type );
        }catch (final Exception e){
            return null;
        }
    }
}
