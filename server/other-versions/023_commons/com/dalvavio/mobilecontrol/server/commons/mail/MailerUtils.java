package com.dalvavio.mobilecontrol.server.commons.mail;

import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public class MailerUtils {

    /**
     * These are the standard SMTP ports: 587 for submission with STARTTLS, 465 for implicit TLS,
     * and 25 for plain SMTP.
     */
    public static final int SMTP_PORT_TLS = 587;
    public static final int SMTP_PORT_SSL = 465;
    public static final int SMTP_PORT_PLAIN = 25;

    /**
     * Hide the default constructor, as we have static util methods.
     */
    private MailerUtils() {
    }

    /**
     * Wraps the given product logo as an inline png image
     *
     * @param productLogoBytes Logo to add to email
     * @return a mimebodypart containing the binary of the png logo
     * @throws MessagingException error in constructing mime body
     */
    public static MimeBodyPart getProductLogoAsMimeBodyPart(byte[] productLogoBytes) throws MessagingException {
        MimeBodyPart prodLogoPart = new MimeBodyPart();
        // The part is inline with Content-ID "<product-logo>", so HTML refers to it as
        // cid:product-logo. Changing the ID breaks that reference. The angle brackets belong to
        // the header value and are left out of the cid reference.
        prodLogoPart.setDisposition(Part.INLINE);
        prodLogoPart.setFileName("product.png");
        prodLogoPart.setContentID("<product-logo>");
        DataSource dsProd = new ByteArrayDataSource(productLogoBytes, "image/png");
        prodLogoPart.setDataHandler(new DataHandler(dsProd));

        return prodLogoPart;
    }

    /**
     * Takes a string and puts it into a UTF-8 encoded text file attachment
     * for emails.
     *
     * @param s String to be attached to email
     * @return a mimebodypart containing the binary of a text file
     * @throws MessagingException error in constructing mime body
     */
    public static MimeBodyPart getStringAsMimeBodyPart(String s) throws MessagingException {
        // UTF-8 is named explicitly so the bytes do not depend on the platform default charset.
        byte[] txtBytes = s.getBytes(StandardCharsets.UTF_8);
        MimeBodyPart txtFile = new MimeBodyPart();
        txtFile.setDisposition(Part.ATTACHMENT);
        txtFile.setFileName("error-events.txt");
        txtFile.setContentID("<error-event-text>");
        DataSource dsProd = new ByteArrayDataSource(txtBytes, "text/plain; charset=UTF-8");
        txtFile.setDataHandler(new DataHandler(dsProd));

        return txtFile;
    }

    /**
     * Takes a JsonObject represented as a String and puts it into an error.json file
     * for emails.
     *
     * @param s String to be attached to email
     * @return a mimebodypart containing the binary of a text file
     * @throws MessagingException error in constructing mime body
     */
    public static MimeBodyPart getJsonStringAsMimeBodyPart(String s) throws MessagingException {
        byte[] jsonBytes = s.getBytes(StandardCharsets.UTF_8);
        MimeBodyPart jsonFile = new MimeBodyPart();
        // As an attachment, the part is offered as the file "error.json" rather than shown in the
        // body.
        jsonFile.setDisposition(Part.ATTACHMENT);
        jsonFile.setFileName("error.json");
        jsonFile.setContentID("<error-json>");
        DataSource dsProd = new ByteArrayDataSource(jsonBytes, "application/octet-stream");
        jsonFile.setDataHandler(new DataHandler(dsProd));
        return jsonFile;
    }

    /**
     * Produces a png image containing a Qr-Code with the given url
     *
     * @param qrCodeUrl URL to add to png
     * @return a mimebodypart containing the binary of a png QR-Code
     * @throws IOException        Error in creating QRCode
     * @throws MessagingException error in constructing mime body
     */
    public static MimeBodyPart getQRCodeAsMimeBodyPart(String qrCodeUrl) throws IOException, MessagingException {
        MimeBodyPart qrCodePart = new MimeBodyPart();
        qrCodePart.setDisposition(Part.INLINE);
        qrCodePart.setFileName("qr-code.png");
        // The part is inline and is referenced from HTML as cid:qr-code-content.
        qrCodePart.setContentID("<qr-code-content>");
        byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);
        DataSource ds = new ByteArrayDataSource(qrCodeData, "image/png");
        qrCodePart.setDataHandler(new DataHandler(ds));

        return qrCodePart;
    }
}
