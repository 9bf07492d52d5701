/*
 * Checks that WinPhoneMdmBean.createSyncMLResponse answers with the SyncML device-management media
 * type and sets no Content-Encoding header.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.lang.reflect.Field;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.junit.Test;

public class WinPhoneMdmBeanTest {

    @Test
    public void syncMLResponseIsSentWithTheSyncMLContentType() throws Exception {
        WinPhoneMdmBean bean = new WinPhoneMdmBean();
        // The private logger field is filled by reflection before the call, as no container
        // injects it into a bean built with new.
        Field logger = WinPhoneMdmBean.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(bean, Logger.getLogger(WinPhoneMdmBeanTest.class));

        Response response = bean.createSyncMLResponse(mock(SyncML.class), mock(Device.class));

        assertEquals("application/vnd.syncml.dm+xml", response.getMediaType().toString());
        // With no Content-Encoding header, the body is sent without content coding.
        assertNull(response.getHeaderString(HttpHeaders.CONTENT_ENCODING));
    }
}
