/*
 * Renders text as a QR code and returns it as PNG bytes, going from ZXing's bit matrix to a
 * buffered image to an in-memory PNG stream.
 */
package com.dalvavio.mobilecontrol.server.tools.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

public final class QRCodeUtils {

	private static final Logger LOGGER = Logger.getLogger(QRCodeUtils.class);

	private QRCodeUtils() {
		// since we only want static methods to be accessible, nobody must be
		// able to create an instance of this class
	}

	/**
	 * Width and height are pixel sizes handed to the encoder, and margin sets the quiet-zone
	 * border; any failure is logged and yields null instead of an exception, so callers must check
	 * for null.
	 */
	public static byte[] createPNGQRCode(String content, int width, int height, int margin) {
		byte[] result = null;
		final HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, margin);
		Writer qrCodeWriter = new QRCodeWriter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
			ImageIO.write(bufferedImage, "PNG", out);
			// Taken only after the PNG write has finished, so a partly written image is never
			// returned.
			result = out.toByteArray();
		} catch (Exception e) {
			LOGGER.error("could not create QR code", e);
		} finally {
			IOUtils.closeQuietly(out);
		}

		return result;
	}
}
