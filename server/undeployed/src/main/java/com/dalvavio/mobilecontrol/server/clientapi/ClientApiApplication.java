/*
 * Registers the client API's JAX-RS resource classes and a WebDAV XML context resolver with the
 * JAX-RS runtime. The constructor fills both sets once, and the runtime then reads them through
 * getClasses and getSingletons. Under standard JAX-RS rules, the runtime creates and manages
 * instances of the registered classes itself. The singleton objects are used as the exact
 * instances given.
 */
package com.dalvavio.mobilecontrol.server.clientapi;

import com.dalvavio.mobilecontrol.server.clientapi.autoenrollment.AutoEnrollmentInterface;
import com.dalvavio.mobilecontrol.server.clientapi.certhash.CertificateHash;
import com.dalvavio.mobilecontrol.server.clientapi.download.DownloadInterface;
import com.dalvavio.mobilecontrol.server.clientapi.enrollment.EnrollInterface;
import com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IosMdmInterface;
import com.dalvavio.mobilecontrol.server.clientapi.results.ResultsInterface;
import com.dalvavio.mobilecontrol.server.clientapi.results.SmcResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.scep.SCEPInterface;
import com.dalvavio.mobilecontrol.server.clientapi.smsec.results.SmSecResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.smsec.status.SmSecStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.smsec.unenroll.SmSecUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.sse.results.SseResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.sse.status.SseStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.sse.unenroll.SseUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.ssw.SswV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.ssw.results.SswResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.ssw.status.SswStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.ssw.unenroll.SswUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.status.SmcStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.status.StatusInterface;
import com.dalvavio.mobilecontrol.server.clientapi.unenroll.SmcUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.unenroll.UnenrollInterface;
import com.dalvavio.mobilecontrol.server.clientapi.user.UserV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.WebDAVInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.Category;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleCopyToClipboard;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleSaveOffline;
import com.dalvavio.mobilecontrol.server.clientapi.webdav.extensions.DLPRuleShare;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.WinPhoneMdmInterface;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.xml.bind.JAXBException;

import net.java.dev.webdav.jaxrs.xml.WebDavContextResolver;

public class ClientApiApplication extends Application {

    /**
     * Holds ready-made provider instances. The only entry is the WebDAV context resolver, so the
     * set stays empty if that resolver's construction fails.
     */
    private Set<Object> singletons = new HashSet<Object>();
    /**
     * Holds classes the runtime instantiates itself. Because it is a HashSet, adding the same
     * class twice registers it once, and the order of adds has no effect.
     */
    private Set<Class<?>> classes = new HashSet<Class<?>>();

    public ClientApiApplication() {

        // Add my providers
        classes.add(EnrollInterface.class);
        classes.add(SCEPInterface.class);
        classes.add(UnenrollInterface.class);
        classes.add(StatusInterface.class);
        classes.add(IosMdmInterface.class);
        classes.add(WinPhoneMdmInterface.class);
        classes.add(ResultsInterface.class);
        classes.add(WebDAVInterface.class);
        classes.add(AutoEnrollmentInterface.class);
        classes.add(DownloadInterface.class);
        classes.add(CertificateHash.class);

        // API v3:
        classes.add(SmcStatusV3Interface.class);
        // The v3 endpoints are registered alongside the older Enroll, Status, Results and Unenroll
        // interfaces above, so both API generations are served at once.
        classes.add(SmcResultsV3Interface.class);
        classes.add(SmcUnenrollV3Interface.class);

        // SMSEC v3
        classes.add(SmSecStatusV3Interface.class);
        classes.add(SmSecResultsV3Interface.class);
        classes.add(SmSecUnenrollV3Interface.class);

        // SSE v3
        classes.add(SseStatusV3Interface.class);
        classes.add(SseResultsV3Interface.class);
        classes.add(SseUnenrollV3Interface.class);

        // SSW v3
        classes.add(SswStatusV3Interface.class);
        classes.add(SswResultsV3Interface.class);
        classes.add(SswUnenrollV3Interface.class);
        // The SSW group has four entries, one more than the SMSEC and SSE groups: it adds
        // SswV3Interface besides its status, results and unenroll interfaces.
        classes.add(SswV3Interface.class);

        // global user
        classes.add(UserV3Interface.class);

        // Set up WebDAV XML Context Resolver for custom elements
        try {
            // The resolver is given the custom extension element classes so JAXB can bind them in
            // WebDAV XML. If it throws JAXBException, the exception is swallowed. The application
            // still starts with every resource class registered but without this resolver.
            singletons.add(new WebDavContextResolver(
                    Category.class,
                    DLPRuleSaveOffline.class,
                    DLPRuleCopyToClipboard.class,
                    DLPRuleShare.class));
        } catch (JAXBException e) {
            // Do nothing if this fails
        }
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Returns the field itself, not a copy. The set is filled completely in the constructor,
        // so it is final by the time the runtime calls this.
        return classes;
    }

    @Override
    public Set<Object> getSingletons() {
        // Holds either zero or one element, depending on whether the resolver was created in the
        // constructor.
        return singletons;
    }
}
