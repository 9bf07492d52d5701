/*
 * Reads and writes a Windows IoT profile as XML with the Simple XML framework, adding no fields to
 * the inherited Windows configuration.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot;

import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * strict = false lets reading skip XML elements and attributes that have no matching field instead
 * of failing.
 */
@Root(name = "WindowsIotProfile", strict = false)
public class WindowsIotConfig extends WindowsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public static WindowsIotConfig fromXml(final String data) throws XMLStreamException {

        Serializer serializer = new Persister();
        try {
            return serializer.read(WindowsIotConfig.class, data);
        } catch (Exception e) {
            // Any failure of the framework is rethrown as XMLStreamException, with the original
            // exception as cause.
            throw new XMLStreamException("could not read windows iot config profile object from xml", e);
        }
    }

    public static String toXml(final WindowsIotConfig profile) throws XMLStreamException {
        StringWriter sw = new StringWriter();
        try {
            Serializer s = new Persister();
            s.write(profile, sw);
        } catch (Exception e) {
            throw new XMLStreamException("could not write windows iot config profile object to xml", e);
        } finally {
            // Closing a StringWriter has no effect on its buffer, so toString below still returns
            // the written XML.
            IOUtils.closeQuietly(sw);
        }

        return sw.toString();
    }

}
