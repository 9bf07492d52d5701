/*
 * Checks that the QR code bean still works after Java serialization, as happens when a session is
 * passivated and restored. The test injects a serializable SessionInformation mock, runs init(),
 * then writes the bean to bytes and reads it back. It generates a code for one token on the
 * restored copy. It then makes a request carrying that token and expects a PNG stream.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.junit.After;
import org.junit.Test;

public class StreamedQrCodeBeanTest {

    /**
     * Exposes the protected FacesContext.setCurrentInstance to the test.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    /**
     * Clears the FacesContext that the test set, so that it does not outlive the test.
     */
    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aRestoredSessionStillGeneratesQrCodes() throws Exception {
        StreamedQrCodeBean bean = new StreamedQrCodeBean();
        Field sessionInfo = StreamedQrCodeBean.class.getDeclaredField("sessionInfo");
        sessionInfo.setAccessible(true);
        // The mock is made serializable so that writing the bean does not fail on this field.
        sessionInfo.set(bean, mock(SessionInformation.class, withSettings().serializable()));
        // init() runs before serialization, so whatever it sets up must survive the round trip.
        bean.init();

        // the session is written out and read back, as on passivation
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes, and so flushes, the stream before its bytes are read.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        StreamedQrCodeBean restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (StreamedQrCodeBean) in.readObject();
        }
        // Generation runs on the restored copy and before any FacesContext is set, so it must not
        // need one.
        restored.generateQrCodeForToken("token1", "https://mdm.example.com/enroll");

        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        // The request parameter "enrollment_token" selects which generated code is returned; here
        // it names the token generated above.
        when(external.getRequestParameterMap()).thenReturn(Collections.singletonMap("enrollment_token", "token1"));
        CurrentFacesContext.set(faces);
        // Returning a stream with the image/png content type shows that the code stored for
        // "token1" was found after the restore.
        assertEquals("image/png", restored.getQrCodeByToken().getContentType());
    }
}
