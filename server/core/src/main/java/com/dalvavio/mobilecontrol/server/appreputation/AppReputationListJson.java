/*
 * Holds a list of app entries and converts it to and from JSON with Jackson; the JAXB annotations
 * describe the same apps element for XML binding. Unknown JSON properties are ignored when
 * reading. Each conversion creates its own ObjectMapper, so no mapper state is shared between
 * calls.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppReputationListJson {
    @XmlElement(required = true, nillable = false)
    @JsonProperty(required = true)
    private List<AppReputationJson> apps;

    public AppReputationListJson()
    {
        // Starts with an empty list so getApps returns no null on a new instance. When Jackson
        // reads JSON that has no apps property, this list stays empty.
        apps = new ArrayList<>();
    }

    /**
     * Any failure, including malformed JSON or a runtime error, is rethrown as ParseException with
     * the cause kept.
     */
    public static AppReputationListJson readFromBytes(final byte[] bytes) throws ParseException {

        final ObjectMapper mapper = new ObjectMapper();

        AppReputationListJson config;

        try
        {
            config = mapper.readValue(bytes, AppReputationListJson.class);
        }
        catch ( final Exception e )
        {
            throw new ParseException("could not read app reputation list from json", e );
        }

        return config;
    }

    /**
     * Serializes this object into a string; a write failure becomes UnknownException rather than
     * ParseException.
     */
    public String toJsonString() throws UnknownException
    {
        final ObjectMapper mapper = new ObjectMapper();
        final StringWriter sw = new StringWriter();
        try
        {

            mapper.writeValue( sw, this );
        }
        catch ( final Exception e )
        {
            throw new UnknownException( "could not write json string", e );
        }
        return sw.toString();
    }
    /**
     * Gives the same result as readFromBytes for text input, but wraps only IOException in
     * ParseException; any other exception reaches the caller unchanged.
     */
    public static AppReputationListJson valueOf( final String s ) throws ParseException
    {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.readValue( s, AppReputationListJson.class );
        } catch ( final IOException e ) {
            throw new ParseException("could not read app reputation list from json", e);
        }
    }

    public List<AppReputationJson> getApps() {
        return apps;
    }

    public void setApps(List<AppReputationJson> apps) {
        this.apps = apps;
    }
}
