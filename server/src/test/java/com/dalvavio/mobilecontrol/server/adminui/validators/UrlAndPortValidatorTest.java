/*
 * Checks that UrlAndPortValidator accepts port 8080 when the validated component holds, under the
 * attribute pProxyServerUrl, an input whose submitted value is a host name. The test has no
 * assertion, so it passes as long as validate throws nothing.
 */
package com.dalvavio.mobilecontrol.server.adminui.validators;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;

import org.junit.Test;

public class UrlAndPortValidatorTest {

    @Test
    public void aProxyUrlWithItsPortIsAccepted() {
        UIInput proxyServerUrl = mock(UIInput.class);
        when(proxyServerUrl.getSubmittedValue()).thenReturn("proxy.example.com");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("pProxyServerUrl", proxyServerUrl);
        UIComponent port = mock(UIComponent.class);
        when(port.getAttributes()).thenReturn(attributes);

        new UrlAndPortValidator().validate(mock(FacesContext.class), port, "8080");
    }
}
