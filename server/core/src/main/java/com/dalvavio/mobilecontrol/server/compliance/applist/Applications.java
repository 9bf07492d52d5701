/*
 * Wraps a list of Application entries for conversion to and from XML with the Simple XML
 * framework. readFromXml builds a new Persister per call and turns any failure into a
 * ParseException, while toXml only logs a failure and still returns whatever text was written.
 */
package com.dalvavio.mobilecontrol.server.compliance.applist;

import com.dalvavio.mobilecontrol.server.exception.ParseException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.jboss.logging.Logger;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Not strict, so elements and attributes in the XML that match no member are skipped instead of
 * failing the read.
 */
@Root(name="Applications", strict=false)
public class Applications
{
    /**
     * Instances that the Persister builds itself get no injection, so the initializer supplies the
     * logger in that case.
     */
    @Inject
    private Logger logger = Logger.getLogger(Applications.class);

    /**
     * Inline: each Application element sits directly under the root, with no wrapping list
     * element; a document without any entries is accepted.
     */
    @ElementList(entry = "Application", inline = true, empty = true, required = false)
    private List<Application> applications;

    public Applications()
    {
        applications = new ArrayList<Application>();
    }

    /**
     * Keeps the given list itself; later changes to that list show up here.
     */
    public Applications(List<Application> applications)
    {
        this.applications = applications;
    }

    public static Applications readFromXml(String xml) throws ParseException
    {
        Applications value = null;
        try
        {
            Serializer s = new Persister();
            value = s.read(Applications.class, xml);
        }
        catch (Exception e)
        {
            // The message carries the complete XML text that failed, together with the cause.
            throw new ParseException("could not generate Applications object from xml \"" + xml + "\"", e);
        }
        return value;
    }

    public String toXml()
    {
        StringWriter sw = new StringWriter();
        try
        {
            Serializer s = new Persister();
            s.write(this, sw);
        }
        catch (Exception e)
        {
            // The failure is only logged; the method goes on and returns the text written up to
            // that point, which may be empty.
            logger.error("could not write applications objekt to xml", e);
        }
        finally
        {
            try
            {
                sw.close();
            }
            catch (Exception e1)
            {
            }
        }

        return sw.toString();
    }

    public List<Application> getApplications()
    {
        return applications;
    }

    public void setApplications(List<Application> applications)
    {
        this.applications = applications;
    }
}
