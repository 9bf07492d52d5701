package com.dalvavio.mobilecontrol.server.mail;

import com.dalvavio.mobilecontrol.server.tools.qrcode.QRCodeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Utility class for helper functions which are used by more than one mailer or email template.
 *
 */
public class MailerUtils {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MailerUtils() {}
    /**
     * Wraps PNG image bytes of the product logo as an inline {@link MimeBodyPart}.
     * @return the inline logo part
     * @throws MessagingException
     */
    public static MimeBodyPart getProductLogoAsMimeBodyPart(byte[] productLogoBytes) throws MessagingException
    {
        MimeBodyPart prodLogoPart = new MimeBodyPart();
        prodLogoPart.setDisposition( MimeBodyPart.INLINE );
        prodLogoPart.setFileName( "product.png" );
        // An HTML body shows this image through a cid:product-logo reference, so this ID and that
        // reference must change together.
        prodLogoPart.setHeader( "Content-ID", "<product-logo>" );
        DataSource dsProd = new ByteArrayDataSource(productLogoBytes, "image/png");
        prodLogoPart.setDataHandler(new DataHandler(dsProd));

        return prodLogoPart;
    }

    public static MimeBodyPart getStringAsMimeBodyPart(String s) throws MessagingException {

        // Encodes as UTF-8, as the part's charset says; a null string throws NullPointerException
        // before any part is built.
        byte[] txtBytes = s.getBytes(StandardCharsets.UTF_8);

        MimeBodyPart txtFile = new MimeBodyPart();
        txtFile.setDisposition(MimeBodyPart.ATTACHMENT);
        txtFile.setFileName( "error-events.txt" );
        txtFile.setHeader( "Content-ID", "<error-event-text>" );
        DataSource dsProd = new ByteArrayDataSource(txtBytes, "text/plain; charset=UTF-8");
        txtFile.setDataHandler(new DataHandler(dsProd));

        return txtFile;
    }

    public static MimeBodyPart getQRCodeAsMimeBodyPart(String qrCodeUrl) throws IOException, MessagingException {

        MimeBodyPart qrCodePart = new MimeBodyPart();
        qrCodePart.setDisposition( MimeBodyPart.INLINE );
        qrCodePart.setFileName( "qr-code.png" );
        // HTML bodies refer to the code image as cid:qr-code-content, so this ID and the reference
        // must stay in step.
        qrCodePart.setHeader( "Content-ID", "<qr-code-content>" );

        // An IOException from rendering propagates to the caller, and no part is returned.
        byte[] qrCodeData = QRCodeUtils.createPNGQRCode(qrCodeUrl,210, 210, 0);

        DataSource ds = new ByteArrayDataSource(qrCodeData, "image/png");
        qrCodePart.setDataHandler(new DataHandler(ds));

        return qrCodePart;
    }
}
