/*
 * Serves a JSF request that turns an enrollment token into a downloadable iOS configuration
 * profile. init copies the token request parameter into the bean. enrollIosMdmOnly then resolves
 * the token to transitions through the enrollment wizard and refuses the request unless exactly
 * one matches, and it is an active enrollment transition for an iOS device. It next asks the
 * client-API enrollment bean to create PKI material for that transition, retrying on general
 * errors. Finally it fetches the profile bytes from the same bean and writes them straight into
 * the servlet response as an attachment. Each rejection is logged, and most also add a localized
 * page message instead of a download.
 */
package com.dalvavio.mobilecontrol.server.iosmdmenrollment;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentBean;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Request scoped, so the token read in init lives only for one request and a new instance reads
 * the parameter again each time.
 */
@RequestScoped
@Named("iosMdmOnlyEnrollmentBean")
public class IosMdmOnlyEnrollmentBean implements Serializable {

    private static final long serialVersionUID = -5043974367270471276L;

    // request parameter
    private static final String   REQ_PARAM_TOKEN               = "token";
    /**
     * Message key for a token that matches nothing usable: no transition, a non-enrollment
     * transition, a non-iOS device or an inactive status.
     */
    private static final String   MESSAGE_TOKEN_INVALID         = "enroll_ios_by_token_token_invalid";
    /**
     * Message key for the other reported failures: several matching transitions, a non-200 profile
     * response, and profile generation or write errors.
     */
    private static final String   MESSAGE_TOKEN_ERROR           = "enroll_ios_by_token_error";

    @Inject
    private Logger logger;

    /**
     * Supplies both the PKI creation and the profile generation, each keyed by the single matched
     * transition's id.
     */
    @Inject
    private com.dalvavio.mobilecontrol.server.clientapi.app.v1.enrollment.EnrollmentBean enrollmentBean;

    @Inject
    private EnrollmentWizard enrollmentWizard;

    /**
     * Null unless a token parameter arrived or the setter was called; enrollIosMdmOnly passes it
     * unchanged to the wizard lookup.
     */
    private String enrollmentToken;
    
    @PostConstruct 
    public void init(){
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        String token = request.getParameter(REQ_PARAM_TOKEN);
        // Only a present parameter is stored; otherwise the field stays null on this fresh
        // instance.
        if(token != null){
            this.enrollmentToken = token;
        }
    }
   
    public void enrollIosMdmOnly() {
        // Every later step uses transitions.get(0), which is sound only because the next two
        // checks leave exactly one entry in the list.
        List<Transition> transitions = enrollmentWizard.getTransitionsForEnrollmentToken(enrollmentToken);
        if(transitions.isEmpty()){
            logger.debug("could not find transition for enrollment token \"" + enrollmentToken + "\"");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID), Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID)));
            return;
        }
        // More than one match is treated as ambiguous and refused rather than picking one of them.
        if(transitions.size() > 1){
            logger.warn("found " + transitions.size() + " transitions for enrollment token \"" + enrollmentToken + "\", rejecting request");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR), Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR)));
            return;
        }
        if(TransitionType.enroll != transitions.get(0).getTransitionType()){
            logger.warn("could not enroll iOS device because " + transitions.get(0) + " is not an enrollment transition");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID), Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID)));
            return;
        }
        if(!transitions.get(0).getDevice().getOs().isIosPlatform()){
            logger.info("could not process get mobileconfig, because " + transitions.get(0) + " does not belong to an iOS device");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID), Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID)));
            return;
        }
        // The transition status must be one of TransitionUtils.ACTIVE_TRANSITION_STATES before any
        // PKI or profile work starts.
        if(!TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transitions.get(0).getStatus())){
            logger.info("could not process get mobileconfig, because " + transitions.get(0) + " is not active");
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID), Utilities.getLocalizedMessage(MESSAGE_TOKEN_INVALID)));
            return;
        }
        
        // create PKI
        boolean pkiFinal = false;
        int pkiAttempts = 0;
        // pkiAttempts is raised before each call, so a general exception on attempts 1 and 2 loops
        // again and one on attempt 3 (3 > 2) ends the method, for at most three calls. A
        // CertificateException ends it at once. Neither exit adds a page message.
        while(!pkiFinal){
            pkiAttempts++;
            try{
                enrollmentBean.createPkiIfNecessary(transitions.get(0).getTransitionId());
                pkiFinal = true;
            }catch(CertificateException e){
                logger.error("could not get ca certificate for transition with id " + transitions.get(0).getTransitionId(), e);
                return;
            }catch(Exception e){
                if(pkiAttempts > 2){
                    logger.error("could not get ca certificate for transition with id " + transitions.get(0).getTransitionId(), e);
                    return;
                }
            }
        }
        
        // send config to user
        OutputStream out = null;
        try{
            Response resp = enrollmentBean.processGetMobileConfig(transitions.get(0).getTransitionId());
            // Any status other than 200 aborts before the entity is read.
            if(resp.getStatus() != HttpServletResponse.SC_OK) {
                logger.error("could not generate mobileconfig, status is " + resp.getStatus());
                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR), Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR)));
                return;
            }
            // The entity of a 200 response is cast straight to a byte array, so
            // processGetMobileConfig must return the profile as raw bytes.
            byte[] mobileConfig = (byte[])resp.getEntity();

            FacesContext context = FacesContext.getCurrentInstance();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
            // MIME type under which iOS treats the download as a configuration profile.
            response.setContentType("application/x-apple-aspen-config");
            String fileName = "enrollment.mobileconfig";

            // attachment makes the browser save the bytes as enrollment.mobileconfig instead of
            // displaying them.
            response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
            out = response.getOutputStream();
            out.write(mobileConfig);
            out.flush();

            // The profile has already gone into the raw response, so JSF is told to skip rendering
            // the view, which would otherwise append page markup to the file.
            FacesContext.getCurrentInstance().responseComplete();
        }catch(ClientApiOperationException e){
            logger.error("could not generate mobileconfig", e);
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR), Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR)));
            return;
        }catch(IOException e){
            logger.error("could not respond with mobileconfig file", e);
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR), Utilities.getLocalizedMessage(MESSAGE_TOKEN_ERROR)));
            return;
        } finally {
            // Runs on every exit of the try, including the early returns; closeQuietly accepts the
            // null left when the failure came before the stream was opened and swallows close
            // errors.
            IOUtils.closeQuietly(out);
        }
    }
    
    /**
     * @return the enrollmentToken
     */
    public String getEnrollmentToken() {
        return enrollmentToken;
    }

    /**
     * @param enrollmentToken the enrollmentToken to set
     */
    public void setEnrollmentToken(String enrollmentToken) {
        this.enrollmentToken = enrollmentToken;
    }
}
