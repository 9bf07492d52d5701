/*
 * Checks that postUserRegistrationToTeamViewer closes the REST client it builds once the form has
 * been posted. The service is a spy whose buildResteasyClient returns a mocked client. That
 * client's target gives a mocked web target whose request builder returns itself for every header
 * call and answers a post with a 204 response.
 */
package com.dalvavio.mobilecontrol.server.commons.teamviewer;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.Test;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

public class TeamViewerServiceImplTest {

    @Test
    public void userRegistrationClosesClient() throws Exception {
        Response response = mock(Response.class);
        when(response.getStatus()).thenReturn(204);
        Invocation.Builder requestBuilder = mock(Invocation.Builder.class);
        // Returning the builder itself keeps any chain of header calls on the same mock, however
        // many headers the service adds.
        when(requestBuilder.header(anyString(), any())).thenReturn(requestBuilder);
        when(requestBuilder.post(any(Entity.class))).thenReturn(response);
        ResteasyWebTarget target = mock(ResteasyWebTarget.class);
        when(target.request()).thenReturn(requestBuilder);
        ResteasyClient client = mock(ResteasyClient.class);
        when(client.target(anyString())).thenReturn(target);

        TeamViewerServiceImpl service = spy(new TeamViewerServiceImpl());
        service.mdmConfig = mock(MdmSystemConfiguration.class);
        when(service.mdmConfig.getCoreTeamViewerRegisterUserEndpoint()).thenReturn("https://tv.example/register");
        // doReturn is used rather than when on the spy, because when would run the real
        // buildResteasyClient while stubbing it.
        doReturn(client).when(service).buildResteasyClient();

        service.postUserRegistrationToTeamViewer(new Form());

        verify(client).close();
    }
}
