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
 * Static helpers that build the MIME body parts attached to or embedded in outgoing mails.
 */
public class MailerUtils {
    /**
     * Standard SMTP ports.
     */
    public static final int SMTP_PORT_TLS = 587;
    public static final int SMTP_PORT_SSL = 465;
    public static final int SMTP_PORT_PLAIN = 25;

    private MailerUtils() {
        // should never be instantiated since there are only static methods
    }

    /**
     * Insert an image as MIME-body part.
     *
     * @param productLogoBytes The data of the logo as byte-array.
     * @return MimeBodyPart with 'Content-ID' and type 'png' in content type.
     * @throws MessagingException    Thrown if there is a problem.
     */
    public static MimeBodyPart getProductLogoAsMimeBodyPart(byte[] productLogoBytes)
            throws MessagingException {
        MimeBodyPart prodLogoPart = new MimeBodyPart();
        // INLINE asks mail clients to show the image inside the message body rather than list it
        // as a download.
        prodLogoPart.setDisposition(Part.INLINE);
        prodLogoPart.setFileName("product.png");
        // An HTML part in the same message can reference this image as "cid:product-logo". The
        // angle brackets belong to the Content-ID header syntax, not to the reference.
        prodLogoPart.setContentID("<product-logo>");
        DataSource dsProd = new ByteArrayDataSource(productLogoBytes, "image/png");
        prodLogoPart.setDataHandler(new DataHandler(dsProd));
        return prodLogoPart;
    }

    /**
     * A log file a device uploaded, as an attachment.
     */
    public static MimeBodyPart getLogFileAsMimeBodyPart(byte[] logFileBytes)
            throws MessagingException {
        MimeBodyPart logFilePart = new MimeBodyPart();
        logFilePart.setDisposition(Part.ATTACHMENT);
        logFilePart.setFileName("logfile.zip");
        logFilePart.setContentID("<log-file>");
        DataSource ds = new ByteArrayDataSource(logFileBytes, "application/octet-stream");
        logFilePart.setDataHandler(new DataHandler(ds));
        return logFilePart;
    }

    /**
     * Insert an text as MIME-body part.
     *
     * @param s The content.
     * @return MimeBodyPart.
     * @throws MessagingException    Thrown if there is a problem.
     */
    public static MimeBodyPart getStringAsMimeBodyPart(String s)
            throws MessagingException {

        // Encoding explicitly as UTF-8 keeps the attachment bytes the same whatever the server's
        // default charset is.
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
     * Insert an json string as MIME-body part.
     *
     * @param s The content as json string.
     * @return MimeBodyPart.
     * @throws MessagingException    Thrown if there is a problem.
     */
    public static MimeBodyPart getJsonStringAsMimeBodyPart(String s)
            throws MessagingException {

        byte[] jsonBytes = s.getBytes(StandardCharsets.UTF_8);

        MimeBodyPart jsonFile = new MimeBodyPart();
        jsonFile.setDisposition(Part.ATTACHMENT);
        jsonFile.setFileName("error.json");
        jsonFile.setContentID("<error-json>");
        DataSource dsProd = new ByteArrayDataSource(jsonBytes, "application/octet-stream");
        jsonFile.setDataHandler(new DataHandler(dsProd));
        return jsonFile;
    }

    /**
     * Insert QR code as MIME-body part.
     *
     * @param qrCodeUrl The enrollment URL to encode in the QR code.
     * @return MimeBodyPart with 'Content-ID' and type 'png' in content type.
     * @throws IOException        If error in the generation of the QR code.
     * @throws MessagingException Thrown if there is a problem.
     */
    public static MimeBodyPart getQRCodeAsMimeBodyPart(String qrCodeUrl)
            throws IOException,
                   MessagingException {
        MimeBodyPart qrCodePart = new MimeBodyPart();
        qrCodePart.setDisposition(Part.INLINE);
        qrCodePart.setFileName("qr-code.png");
        qrCodePart.setContentID("<qr-code-content>");
        // An IOException from QR code generation reaches the caller before any data handler is
        // set, so no partly built part is returned.
        byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl, 210, 210, 0);
        DataSource ds = new ByteArrayDataSource(qrCodeData, "image/png");
        qrCodePart.setDataHandler(new DataHandler(ds));
        return qrCodePart;
    }

    /**
     * Insert ppkg file as MIME-body part.
     *
     * @param ppkgFileBytes The data of the .ppkg file as byte-array.
     * @return MimeBodyPart with 'Content-Type', 'Content-ID' and 'Content-Disposition' in header.
     * @throws MessagingException Thrown if there is a problem.
     */
    public static MimeBodyPart getPpkgFileAsMimeBodyPart(byte[] ppkgFileBytes)
            throws MessagingException {
        MimeBodyPart ppkgFilePart = new MimeBodyPart();

        ppkgFilePart.setDisposition(Part.ATTACHMENT);
        ppkgFilePart.setFileName("DalvavioMobile.ppkg");
        ppkgFilePart.setContentID("<ppkg-file>");

        // With octet-stream the package is handed over as opaque binary, and the file name tells
        // the receiving device what it is.
        DataSource ppkgDataSource = new ByteArrayDataSource(ppkgFileBytes, "application/octet-stream");
        ppkgFilePart.setDataHandler(new DataHandler(ppkgDataSource));

        return ppkgFilePart;
    }
}
