/*
 * Converts a Windows phone configuration profile, whose fields come from WindowsConfig, to and
 * from XML with the Simple XML Persister under the root element WindowsPhoneProfile. Because the
 * root is non-strict, unknown elements in the input are ignored instead of failing the read.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone;

import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "WindowsPhoneProfile", strict = false)
public class WindowsPhoneConfig extends WindowsConfig implements Serializable {

    private static final long serialVersionUID = -588192490777793692L;

    public static WindowsPhoneConfig fromXml(final String data) throws XMLStreamException {

        Serializer serializer = new Persister();
        try {
            return serializer.read(WindowsPhoneConfig.class, data);
        } catch (Exception e) {
            // Any failure from the persister, including a runtime one, is rewrapped as
            // XMLStreamException, so callers handle one checked type.
            throw new XMLStreamException("could not read windows phone config profile object from xml", e);
        }
    }

    public static String toXml(final WindowsPhoneConfig profile) throws XMLStreamException {
        StringWriter sw = new StringWriter();
        try {
            Serializer s = new Persister();
            s.write(profile, sw);
        } catch (Exception e) {
            throw new XMLStreamException("could not write windows phone config profile object to xml", e);
        } finally {
            // Closing a StringWriter leaves its buffer intact, so the toString below still returns
            // the written XML.
            IOUtils.closeQuietly(sw);
        }

        return sw.toString();
    }

}
