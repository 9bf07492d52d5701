/*
 * Maps an XML report of applications to and from a list of Application entries with the Simple XML
 * Persister. readFromXml turns any failure into a ParseException, while toXml logs failures and
 * returns whatever text was written.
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
 * Root of the Simple-XML Tree of the Application roster report.
 */
@Root(name = "Applications", strict = false)
public class Applications {

    private static final Logger logger = Logger.getLogger(Applications.class);

    /**
     * Entries appear inline as repeated Application elements, and the list may be absent; strict =
     * false on the class lets unknown elements pass.
     */
    @ElementList(entry = "Application", inline = true, empty = true, required = false)
    private List<Application> applications;

    public Applications() {
	this.applications = new ArrayList<>();
    }

    /**
     * Stores the given list as it is, including null.
     */
    public Applications(List<Application> applications) {
	this.applications = applications;
    }

    public static Applications readFromXml(String xml) throws ParseException {
	Applications value = null;
	try{
	    Serializer s = new Persister();
	    value = s.read(Applications.class, xml);

	}catch (Exception e) {
	    // The message includes the full input XML.
	    throw new ParseException("could not generate Applications object from xml \""+xml+"\"", e);
	}
	return value;
    }

    public String toXml() {
	StringWriter sw = new StringWriter();
	try {
	    Serializer s = new Persister();
	    s.write(this, sw);
	} catch (Exception e) {
	    logger.error("could not write applications objekt to xml", e);
	}finally{
	    // Closing a StringWriter has no effect, so its text can still be read afterwards.
	    try{sw.close();}catch (Exception e) {}
	}
	return sw.toString();
    }

    /**
     * @return the applications
     */
    public List<Application> getApplications() {
	return applications;
    }

    /**
     * @param applications the applications to set
     */
    public void setApplications(List<Application> applications) {
	this.applications = applications;
    }


}
