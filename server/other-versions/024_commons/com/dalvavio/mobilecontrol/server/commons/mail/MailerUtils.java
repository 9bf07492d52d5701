package com.dalvavio.mobilecontrol.server.commons.mail;

import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Static helpers that each build one MIME part. The private constructor keeps the class from being
 * instantiated.
 */
public class MailerUtils {

    /**
     * TLS default port.
     */
    public static final int SMTP_PORT_TLS = 587;
    
    /**
     * SSL default port.
     */
    public static final int SMTP_PORT_SSL = 465;
    
    /**
     * Unencrypted default port.
     */
    public static final int SMTP_PORT_PLAIN = 25;

    private MailerUtils() {
        super();
    }

    /**
     * 
     * @param productLogoBytes Bytes of file
     * @return MimeBodyPart with the specified file
     * @throws MessagingException Is thrown in case of an Exception
     */
    public static MimeBodyPart getProductLogoAsMimeBodyPart(final byte[] productLogoBytes) throws MessagingException {

        final MimeBodyPart prodLogoPart = new MimeBodyPart();
        // Inline, so mail clients show the logo inside the body rather than as a separate
        // download.
        prodLogoPart.setDisposition("inline");
        prodLogoPart.setFileName("product.png");
        // The angle brackets belong to the Content-ID header. HTML in the same message refers to
        // the image as cid:product-logo.
        prodLogoPart.setContentID("<product-logo>");
        final DataSource dsProd = new ByteArrayDataSource(productLogoBytes, "image/png");
        prodLogoPart.setDataHandler(new DataHandler(dsProd));

        return prodLogoPart;
    }

    /**
     * 
     * @param s Error events as strings
     * @return MimeBodyPart with the specified textfile
     * @throws MessagingException Is thrown in case of an Exception
     */
    public static MimeBodyPart getStringAsMimeBodyPart(final String s) throws MessagingException {

        // Encodes as UTF-8, so non-ASCII event text survives. A null string throws
        // NullPointerException here.
        final byte[] txtBytes = s.getBytes(StandardCharsets.UTF_8);

        final MimeBodyPart txtFile = new MimeBodyPart();
        txtFile.setDisposition("attachment");
        txtFile.setFileName("error-events.txt");
        txtFile.setContentID("<error-event-text>");
        final DataSource dsProd = new ByteArrayDataSource(txtBytes, "text/plain; charset=UTF-8");
        txtFile.setDataHandler(new DataHandler(dsProd));

        return txtFile;
    }

    /**
     * Creates a json file from given txt
     * 
     * @param s Error data as JSON
     * @return MimeBodyPart with json file
     * @throws MessagingException Is thrown in case of an Exception
     */
    public static MimeBodyPart getJsonStringAsMimeBodyPart(final String s) throws MessagingException {

        final byte[] jsonBytes = s.getBytes(StandardCharsets.UTF_8);

        final MimeBodyPart jsonFile = new MimeBodyPart();
        jsonFile.setDisposition("attachment");
        jsonFile.setFileName("error.json");
        jsonFile.setContentID("<error-json>");
        final DataSource dsProd = new ByteArrayDataSource(jsonBytes, "application/octet-stream");
        jsonFile.setDataHandler(new DataHandler(dsProd));

        return jsonFile;
    }

    public static MimeBodyPart getQRCodeAsMimeBodyPart(final String qrCodeUrl) throws IOException, MessagingException {

        final MimeBodyPart qrCodePart = new MimeBodyPart();
        qrCodePart.setDisposition("inline");
        qrCodePart.setFileName("qr-code.png");
        // HTML in the same message refers to this image as cid:qr-code-content.
        qrCodePart.setContentID("<qr-code-content>");

        // A new PNG is generated from the URL on every call, and any IOException from that passes
        // to the caller.
        final byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);
        final DataSource ds = new ByteArrayDataSource(qrCodeData, "image/png");
        qrCodePart.setDataHandler(new DataHandler(ds));

        return qrCodePart;
    }

    public static MimeBodyPart getPpkgFileAsMimeBodyPart(final byte[] ppkgFileBytes) throws MessagingException {
        
        MimeBodyPart ppkgFilePart = new MimeBodyPart();
        ppkgFilePart.setDisposition("attachment");
        ppkgFilePart.setFileName("DalvavioMobileControl.ppkg");
        // File name and Content-ID are fixed, so adding two parts from the same helper to one
        // message repeats them.
        ppkgFilePart.setContentID("<ppkg-file>");
        
        final DataSource ppkgDataSource = new ByteArrayDataSource(ppkgFileBytes, "application/octet-stream");
        ppkgFilePart.setDataHandler(new DataHandler(ppkgDataSource));
       
        return ppkgFilePart;
    }
}
