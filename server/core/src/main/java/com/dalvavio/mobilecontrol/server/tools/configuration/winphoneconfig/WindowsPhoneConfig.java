/*
 * Converts Windows Phone configuration profiles to and from XML with the Simple XML Persister,
 * inheriting the mapped fields from WindowsConfig under a WindowsPhoneProfile root element. Each
 * static method builds its own Persister per call and rethrows any serialization failure as a
 * generic Exception that keeps the cause.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Wrapper for Windows Phone Configuration, offering serialization
 * from and to XML
 */
@Root(name = "WindowsPhoneProfile", strict = false)
public class WindowsPhoneConfig extends WindowsConfig implements Serializable {

    private static final long serialVersionUID = -588192490777793692L;

    public static WindowsPhoneConfig fromXml(String data) throws Exception {
        Serializer serializer = new Persister();

        try {
            // Because the root is marked non-strict, elements in the XML that have no matching
            // field are skipped rather than failing the read.
            return serializer.read(WindowsPhoneConfig.class, data);
        } catch (Exception e) {
            throw new Exception("could not read windows phone config profile object from xml", e);
        }
    }


    public static String toXml(WindowsPhoneConfig profile) throws Exception {
        StringWriter sw = new StringWriter();

        try {
            Serializer s = new Persister();
            s.write(profile, sw);
        } catch (Exception e) {
            throw new Exception("could not write windows phone config profile object to xml", e);
        } finally {
            // Closing a StringWriter leaves its buffer intact, so the XML text can still be
            // returned after the finally block.
            IOUtils.closeQuietly(sw);
        }
        return sw.toString();
    }
}
