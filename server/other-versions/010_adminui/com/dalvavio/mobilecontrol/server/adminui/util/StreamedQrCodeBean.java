package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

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
 * Bean to provide a stream for media download. specific case: provides streamed enrollment qr codes. QR
 * codes will be saved in a map until session bean ends (i.e. session has ended).
 */
@Named("streamedQrCodeBean")
@SessionScoped
public class StreamedQrCodeBean implements Serializable {
	private static final long serialVersionUID = 6429982726015041362L;
	@Inject
	private Logger logger;
	@Inject
	private SessionInformation sessionInfo;
	/**
	 * Entries are never removed here; they live as long as this session bean. Generating again for
	 * the same id replaces the old entry.
	 */
	private Map<String, StreamedContent> qrCodeByTransitionId;

	private static final String CONTENT_TYPE = "image/png";

	/**
	 * initializes the map.
	 */
	@PostConstruct
	public void init() {
		logger.debug("init()");
		// Created after injection, so the logger is already available.
		qrCodeByTransitionId = new HashMap<>();
	}

	/**
	 * Generates the enrollment QR code for a transition and stores it in the map.
	 *
	 * @param customerFqdn    FQDN used in the enrollment URL
	 * @param includeHashes   whether the certificate hashes are added to the enrollment URL
	 * @param enrollmentToken enrollment token used in the enrollment URL
	 * @param enrollmentEmail enrollment email used in the enrollment URL
	 * @param certHashes      certificate hashes
	 * @param id              ID of the transition for which we are generating the QR code
	 */
	public void generateQrCodeForTransition(final String customerFqdn, final boolean includeHashes, final String enrollmentToken,
			final String enrollmentEmail, final String certHashes, final String id) {
		logger.debug("generateQrCodeForTransition()");
		try {
			String qrCodeUrl = "";
			// Without hashes, null is passed, so certHashes is ignored.
			if (includeHashes) {
				qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail, certHashes);
			} else {
				qrCodeUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken, enrollmentEmail, null);
			}
			// The PNG is 210 by 210 pixels.
			byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);

			//DO NOT DELETE ANY STREAM OR CREATE ANY LATER ON!
			DataSource ds = new ByteArrayDataSource(qrCodeData, CONTENT_TYPE);
			// The download name embeds the user name. For example, user "admin" gives
			// "qrCodeadmin.png".
			qrCodeByTransitionId
					.put(id, new DefaultStreamedContent(ds.getInputStream(), CONTENT_TYPE,
							"qrCode" + sessionInfo.getUserName() + ".png"));
		} catch (UnsupportedEncodingException e) {
			// Must stay before the IOException catch, because it is a subclass of IOException. On
			// failure, empty content is stored, so later lookups for this id get an empty download
			// rather than null.
			logger.debug(e);
			qrCodeByTransitionId.put(id, new DefaultStreamedContent());
		} catch (IOException e) {
			logger.debug(e);
			qrCodeByTransitionId.put(id, new DefaultStreamedContent());
		}
	}

	/**
	 * Provides the stored QR Code for the transition ID given in the request parameter "transition_id".
	 *
	 * @return {@link StreamedContent} QR code for transition, empty content if none is stored
	 */
	public StreamedContent getQrCodeById() {
		StreamedContent toBeReturned = null;

		// Must match the id passed to generateQrCodeForTransition.
		String transition_id = (String) FacesContext
				.getCurrentInstance()
				.getExternalContext()
				.getRequestParameterMap()
				.get("transition_id");
		try {
			toBeReturned = qrCodeByTransitionId.get(transition_id);
		} catch (NullPointerException e) {
			logger.debug("request parameter was null", e);
			toBeReturned = new DefaultStreamedContent();
		}

		// An unknown or absent id gives empty content, never null.
		if (toBeReturned == null) {
			toBeReturned = new DefaultStreamedContent();
		}

		return toBeReturned;
	}
}
