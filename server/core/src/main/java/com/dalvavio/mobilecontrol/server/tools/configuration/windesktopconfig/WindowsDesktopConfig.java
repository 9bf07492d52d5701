package com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;

import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Profile container for Windows desktop devices { @see WindowsConfig }
 */
@Root( name = "WindowsDesktopProfile", strict = false )
public class WindowsDesktopConfig extends WindowsConfig implements Serializable {
    private static final long serialVersionUID = -588192490777793692L;


    /**
     * create windows desktop profile object from xml
     *
     * @param s xml
     * @return profile object
     * @throws Exception
     */
    public static WindowsDesktopConfig fromXml( final String s ) throws Exception {
        WindowsDesktopConfig res = null;
        final Serializer serializer = new Persister();
        try {
            // Simple XML maps the root element "WindowsDesktopProfile"; the non-strict @Root
            // ignores elements that have no matching field instead of failing.
            res = serializer.read( WindowsDesktopConfig.class, s );

        } catch ( Exception e ) {
            // Any parse failure becomes this checked exception with the cause attached, so a
            // failed read never returns null.
            throw new Exception( "could not read windows desktop config profile object from xml", e );
        }
        return res;
    }


    /**
     * create xml from desktop profile object
     *
     * @param profile windows desktop profile object
     * @return xml
     * @throws Exception
     */
    public static String toXml( final WindowsDesktopConfig profile ) throws Exception {
        StringWriter sw = new StringWriter();
        try {
            final Serializer s = new Persister();
            s.write( profile, sw );

        } catch ( Exception e ) {
            throw new Exception( "could not write windows desktop config profile object to xml", e );

        } finally {
            // Closing a StringWriter has no effect on its buffer, so toString below still returns
            // the written XML.
            IOUtils.closeQuietly( sw );
        }
        return sw.toString();
    }
}
