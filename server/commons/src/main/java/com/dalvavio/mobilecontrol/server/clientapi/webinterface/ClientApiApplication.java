/*
 * Declares the client API's JAX-RS application by collecting resource classes and provider
 * instances in two sets, which the JAX-RS runtime reads through getClasses and getSingletons. The
 * constructor fills both sets once per instance, so every endpoint class and provider has to be
 * added there before the runtime queries them. Resource classes are handed over as types, which
 * leaves their creation and scope to the container. The JSON provider and the WebDAV JAXB resolver
 * are handed over as ready-made objects used for every request.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface;

import com.dalvavio.mobilecontrol.server.clientapi.webinterface.afw.AfwV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.applemdm.macos.MacOsMdmInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.android.AndroidAutoEnrollmentInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.ios.AutoEnrollmentInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.central.CertificatesInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.centralexport.CentralExportInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.certhash.CertificateHash;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.results.ChromeExtensionResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.status.ChromeExtensionStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.chromeextension.unenroll.ChromeExtensionUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.download.DownloadInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.enrollment.EnrollInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.enrollment.EnrollmentV2Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.iosmdm.IosMdmInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.jwks.JsonWebKeySetInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.results.ResultsInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.results.SmcResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.scep.SCEPInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.results.SmSecResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.status.SmSecStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.smsec.unenroll.SmSecUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.results.SseResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.status.SseStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.sse.unenroll.SseUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.SswV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.results.SswResultsV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.status.SswStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.ssw.unenroll.SswUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.status.SmcStatusV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.status.StatusInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll.SmcUnenrollV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.unenroll.UnenrollInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.upload.UploadInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.user.UserV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.useractivityverification.UserActivityVerificationV3Interface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.WebDAVInterface;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.Category;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleCopyToClipboard;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleSaveOffline;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.webdav.extensions.DLPRuleShare;
import com.dalvavio.mobilecontrol.server.clientapi.webinterface.winphonemdm.WinPhoneMdmInterface;
import com.dalvavio.mobilecontrol.server.commons.clientapi.DalvavioJacksonJsonProvider;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;
import javax.xml.bind.JAXBException;

import net.java.dev.webdav.jaxrs.xml.WebDavContextResolver;

/**
 * Registers all resource classes and providers of the client API programmatically.
 */
public class ClientApiApplication extends Application {

	/**
	 * Provider singletons: the JSON provider and the WebDAV serialisers and deserialisers
	 */
	private Set<Object> singletons = new HashSet<>();
	/**
	 * Resource classes that the runtime instantiates itself. Being a HashSet, it keeps each class
	 * at most once however often the constructor adds it, and it has no iteration order, so the
	 * order of the add calls below carries no meaning.
	 */
	private Set<Class<?>> classes = new HashSet<>();
	
	/**
	 * All registration happens here rather than in the getters, so every getter call returns the
	 * same filled sets instead of rebuilding them.
	 */
	public ClientApiApplication() {
		/*
		 * Register the RS endpoints for classes
		 */
		classes.add(EnrollInterface.class);
		// An endpoint class becomes reachable through this application only if it is added to this
		// set; a class left out is not served here even if it carries JAX-RS path annotations.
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
		classes.add(SmcStatusV3Interface.class);
		classes.add(SmcResultsV3Interface.class);
		classes.add(SmcUnenrollV3Interface.class);
		classes.add(SmSecStatusV3Interface.class);
		classes.add(SmSecResultsV3Interface.class);
		classes.add(SmSecUnenrollV3Interface.class);
		classes.add(SseStatusV3Interface.class);
		classes.add(SseResultsV3Interface.class);
		classes.add(SseUnenrollV3Interface.class);
		classes.add(SswStatusV3Interface.class);
		classes.add(SswResultsV3Interface.class);
		classes.add(SswUnenrollV3Interface.class);
		classes.add(SswV3Interface.class);
		classes.add(UserV3Interface.class);
		classes.add(EnrollmentV2Interface.class);
        classes.add(MacOsMdmInterface.class);
        classes.add(AndroidAutoEnrollmentInterface.class);
		classes.add(AfwV3Interface.class);
		classes.add(CertificatesInterface.class);
		classes.add(AfwV3Interface.class);
		classes.add(ChromeExtensionStatusV3Interface.class);
		classes.add(ChromeExtensionResultsV3Interface.class);
		classes.add(ChromeExtensionUnenrollV3Interface.class);
		classes.add(CentralExportInterface.class);
		classes.add(UploadInterface.class);
		classes.add(UserActivityVerificationV3Interface.class);
		classes.add(JsonWebKeySetInterface.class);
		/*
		 * Register all singletons
		 */
		singletons.add(new DalvavioJacksonJsonProvider());
		/*
		 * Register all WebDAV Classes
		 */
		try {
			// The resolver is built with Category and the three DLP rule classes so that their XML
			// can be handled alongside the WebDAV types. If building it throws JAXBException, the
			// catch leaves this singleton out, while the JSON provider and all resource classes
			// stay registered; WebDAV requests that rely on these types would then run without
			// this resolver.
			singletons.add(new WebDavContextResolver(Category.class,
					DLPRuleSaveOffline.class, DLPRuleCopyToClipboard.class, 
					DLPRuleShare.class));
		} catch (JAXBException e) {
			//singleton will not be registered
		}
    }
   
	/**
	 * The runtime calls this to learn which resource classes to create and route requests to.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// Returns the field itself rather than a copy, so any change made to the returned set also
		// changes what this instance reports on later calls.
		return this.classes;
    }
   
	/**
	 * The runtime calls this for objects it uses as they are, without creating them.
	 */
	@Override
	public Set<Object> getSingletons() {
		// Holds the JSON provider and, only when its construction succeeded, the WebDAV resolver;
		// each is a single instance shared by all requests handled through this application.
		return this.singletons;
    }
 
}
