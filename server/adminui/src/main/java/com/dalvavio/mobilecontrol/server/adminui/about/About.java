/*
 * Request-scoped bean behind the about page. In init it copies its link targets and SaaS flag from
 * the system configuration once. It also answers live queries for cluster membership, the current
 * node name and the PrimeFaces build version. Two handler methods switch a flag that decides
 * whether the log download cluster information dialog is shown. Since a new instance is made for
 * each request, the flag and any values set through the setters last only for that request.
 */
package com.dalvavio.mobilecontrol.server.adminui.about;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

/**
 * Bean for the about page.
 *
 */
@Named("aboutBean")
@RequestScoped
public class About {
    /**
     * Filled in init from the configuration; a setter changes a value only for the current
     * request's instance.
     */
    private String linkUserVoice;
    private String linkKnowledgeBase;
    private String linkWebserviceDocs;
    private String linkDocumentation;
    private String linkTwitter;
    
    /**
     * flag to inicate if smc is running in saas mode
     */
    private boolean runningInSaasMode;
    
    /**
     * Starts false in every new instance; onShow and onCancel set it to true and false.
     */
    private boolean showLogDownloadClusterInformationDialog;

    @Inject
    private Logger logger;    
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;
    
    
    
    @PostConstruct
    public void init() {
        // Runs after injection, so mdmSystemConfig is available for the reads below.
        logger.debug("init()");
        
        // Values are read once per request, so a configuration change shows up on the page's next
        // request.
        linkUserVoice = mdmSystemConfig.getGuiAboutUserVoice();
        linkKnowledgeBase = mdmSystemConfig.getGuiAboutKnowledgeBase();
        linkWebserviceDocs = mdmSystemConfig.getGuiWebserviceDocsLink();
        linkDocumentation= mdmSystemConfig.getGuiAboutDocumentationLink();
        linkTwitter = mdmSystemConfig.getGuiAboutTwitterLink();
        runningInSaasMode = mdmSystemConfig.getCoreSMCaaS();
    }    
    
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        // Clears the user voice, knowledge base and webservice docs links; linkDocumentation and
        // linkTwitter keep their values.
        linkUserVoice = null;
        linkKnowledgeBase = null;
        linkWebserviceDocs = null;
    }    

    /**
     * @return the linkUserVoice
     */
    public String getLinkUserVoice() {
        return linkUserVoice;
    }

    /**
     * @param linkUserVoice the linkUserVoice to set
     */
    public void setLinkUserVoice(String linkUserVoice) {
        this.linkUserVoice = linkUserVoice;
    }

    /**
     * @return the linkKnowledgeBase
     */
    public String getLinkKnowledgeBase() {
        return linkKnowledgeBase;
    }

    /**
     * @param linkKnowledgeBase the linkKnowledgeBase to set
     */
    public void setLinkKnowledgeBase(String linkKnowledgeBase) {
        this.linkKnowledgeBase = linkKnowledgeBase;
    }

    /**
     * @return the linkWebserviceDocs
     */
    public String getLinkWebserviceDocs() {
        return linkWebserviceDocs;
    }

    /**
     * @param linkWebserviceDocs the linkWebserviceDocs to set
     */
    public void setLinkWebserviceDocs(String linkWebserviceDocs) {
        this.linkWebserviceDocs = linkWebserviceDocs;
    }

    /**
     * @return the linkDocumentation
     */
    public String getLinkDocumentation() {
        return linkDocumentation;
    }

    /**
     * @param linkDocumentation the linkDocumentation to set
     */
    public void setLinkDocumentation(String linkDocumentation) {
        this.linkDocumentation = linkDocumentation;
    }

    /**
     * @return the linkTwitter
     */
    public String getLinkTwitter() {
        return linkTwitter;
    }

    /**
     * @param linkTwitter the linkTwitter to set
     */
    public void setLinkTwitter(String linkTwitter) {
        this.linkTwitter = linkTwitter;
    }
    

    /**
     * @return the runningInSaasMode
     */
    public boolean isRunningInSaasMode() {
        return runningInSaasMode;
    }

    /**
     * @param runningInSaasMode the runningInSaasMode to set
     */
    public void setRunningInSaasMode(boolean runningInSaasMode) {
        this.runningInSaasMode = runningInSaasMode;
    }

    
    public boolean isClusteredSetup() {
        // True only when the member list exists and holds more than one entry: no list or size 0
        // gives false, size 1 gives false, size 3 gives true.
        return mdmSystemConfig.getClusterMembers() != null &&
               !mdmSystemConfig.getClusterMembers().isEmpty() &&
               mdmSystemConfig.getClusterMembers().size() != 1;
    }

    public String getCurrentNodeName() {
        // Read from the configuration on each call rather than cached in init.
        return mdmSystemConfig.getJbossNodeName();
    }

    public void onShowLogDownloadClusterInformationDialog() {
        showLogDownloadClusterInformationDialog = true;
    }

    public void onCancelLogDownloadClusterInformationDialog() {
        showLogDownloadClusterInformationDialog = false;
    }


    public boolean isShowLogDownloadClusterInformationDialog() {
        return showLogDownloadClusterInformationDialog;
    }

    public String getPfVersion() {
        // Needs a current PrimeFaces RequestContext, so it only works while a request is being
        // served.
        return RequestContext.getCurrentInstance().getApplicationContext().getConfig().getBuildVersion();
    }
}
