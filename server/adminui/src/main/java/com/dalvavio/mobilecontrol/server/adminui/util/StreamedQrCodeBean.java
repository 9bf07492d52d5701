/*
 * Builds QR code PNG images for enrollment and serves them to the page as streamed content,
 * keeping one session-wide cache per key kind. A generate method encodes a URL and stores the
 * image under a transition id or a token. The matching getter later reads transition_id or
 * enrollment_token from the current request and looks the image up. Both caches are transient and
 * start empty, so a generate call must come before the getter in the same session, and again after
 * deserialization, or the getter yields empty content.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.commons.clientapi.backend.SupportedEnrollmentType;
import com.dalvavio.mobilecontrol.server.commons.tools.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataSource;
import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.util.ByteArrayDataSource;

import org.jboss.logging.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * This bean is used to generate a qr code image as streamed content.
 */
@Named("streamedQrCodeBean")
@SessionScoped
public class StreamedQrCodeBean implements Serializable {

    private static final long serialVersionUID = 6429982726015041362L;
    private static final Logger LOGGER = Logger.getLogger(StreamedQrCodeBean.class);
    private static final String CONTENT_TYPE = "image/png";

    @Inject
    private SessionInformation sessionInfo;

    /**
     * Transient, so these maps are not written with the session. init and readObject each create
     * them empty, and the getters fall back to empty content for missing keys.
     */
    private transient Map<String, StreamedContent> qrCodeByTransitionId;
    private transient Map<String, StreamedContent> qrCodeByToken;

    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        qrCodeByTransitionId = new ConcurrentHashMap<>();
        qrCodeByToken = new ConcurrentHashMap<>();
    }

    /**
     * Recreates the transient maps, which deserialization would otherwise leave null. Entries
     * stored before serialization are not restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        qrCodeByTransitionId = new ConcurrentHashMap<>();
        qrCodeByToken = new ConcurrentHashMap<>();
    }

    public void generateQrCodeForTransition(String customerFqdn, boolean includeHashes, String enrollmentToken, String enrollmentEmail,
            String certHashes, String id, SupportedEnrollmentType enrollmentType) {
        LOGGER.debug("generateQrCodeForTransition()");
        
        try {
            String qrCodeUrl = "";
            // Without hashes, null is passed in place of certHashes; otherwise the URL is built
            // the same way.
            if (includeHashes) {
                qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail, certHashes, enrollmentType);
            } else {
                qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail, null, enrollmentType);
            }

            // Encodes the URL as a 210 by 210 pixel PNG; token codes use the same size.
            byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);
            DataSource ds = new ByteArrayDataSource(qrCodeData, CONTENT_TYPE);

            // Replaces any earlier entry for the same id. The download name embeds the logged-in
            // user, so user admin gets qrCodeadmin.png.
            qrCodeByTransitionId.put(id, new DefaultStreamedContent(ds.getInputStream(), CONTENT_TYPE, "qrCode" + sessionInfo.getLoggedInUserName() + ".png"));
        }
        catch (UnsupportedEncodingException e) {
            LOGGER.debug(e);
            // On failure an empty content is stored, so a later lookup for this id returns a blank
            // stream instead of a previous image.
            qrCodeByTransitionId.put(id, new DefaultStreamedContent());
        }
        catch (IOException e) {
            LOGGER.debug(e);
            qrCodeByTransitionId.put(id, new DefaultStreamedContent());
        }
    }

    /**
     * Generates the QR code of a full enrollment for the transition with the given id.
     */
    public void generateQrCodeForTransition(String customerFqdn, boolean includeHashes, String enrollmentToken, String enrollmentEmail,
            String certHashes, String id) {
        // Defaults the enrollment type to FULL.
        generateQrCodeForTransition(customerFqdn, includeHashes, enrollmentToken, enrollmentEmail, certHashes, id,
                SupportedEnrollmentType.FULL);
    }

    /**
     * Encodes the given URL unchanged, with no enrollment URL building, and stores the image under
     * the token.
     */
    public void generateQrCodeForToken(String token, String url) {
        LOGGER.debug("generateQrCodeForToken()");
        try {
            byte[] qrCodeData = QRCodeUtils.createPNGQRCode(url, 210, 210, 0);
            DataSource ds = new ByteArrayDataSource(qrCodeData, CONTENT_TYPE);

            qrCodeByToken.put(token, new DefaultStreamedContent(ds.getInputStream(), CONTENT_TYPE, "qrCode" + sessionInfo.getLoggedInUserName() + ".png"));
        }
        catch (IOException e) {
            LOGGER.debug(e);
            qrCodeByToken.put(token, new DefaultStreamedContent());
        }
    }

    public StreamedContent getQrCodeById() {
        StreamedContent toBeReturned = null;
        try {
            // ConcurrentHashMap rejects a null key with a NullPointerException, so a request
            // without transition_id ends in the catch and yields empty content.
            toBeReturned = qrCodeByTransitionId.get(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("transition_id"));
        }
        catch (NullPointerException e) {
            LOGGER.trace("request parameter was null", e);
            toBeReturned = new DefaultStreamedContent();
        }

        // An unknown id also yields empty content, so this getter never returns null.
        if (toBeReturned == null) {
            toBeReturned = new DefaultStreamedContent();
        }

        return toBeReturned;
    }

    public StreamedContent getQrCodeByToken() {
        StreamedContent toBeReturned = null;

        // Read outside the try, so only the map lookup below is guarded. A missing parameter makes
        // the null-key lookup throw, and the catch then supplies empty content.
        String token = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("enrollment_token");

        try {
            toBeReturned = qrCodeByToken.get(token);
        }
        catch (NullPointerException e) {
            LOGGER.debug("request parameter was null", e); //$NON-NLS-1$
            toBeReturned = new DefaultStreamedContent();
        }

        if (toBeReturned == null) {
            toBeReturned = new DefaultStreamedContent();
        }

        return toBeReturned;
    }
}
