/*
 * Checks that saving the SCEP settings twice in one view keeps the stored challenge password on
 * the second save instead of overwriting it. The customer provider reports "STORED" as the saved
 * password, and each save runs its change callback at once against a mock customer. Every outgoing
 * HTTP connection answers 200, and key generation yields a 32-byte array. Afterwards the test
 * checks which password values were written to the customer.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.settings.CustomerProvider;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;

import org.junit.Test;

public class ScepSettingsBeanTest {

    @Test
    public void aSecondSaveInTheSameViewKeepsTheStoredPassword() throws Exception {
        CustomerProvider customerProvider = mock(CustomerProvider.class);
        // Only this lookup, with the empty default, returns "STORED"; other property lookups fall
        // back to Mockito's null.
        when(customerProvider.getPropertyValueOrDefault("scep.challengePwd", "")).thenReturn("STORED");
        Customer customer = mock(Customer.class);
        // save(false, changes) calls the CustomerChanges argument (index 1) directly with the mock
        // customer, so every setProperty it makes can be verified.
        doAnswer(invocation -> {
            invocation.<CustomerProvider.CustomerChanges> getArgument(1).accept(customer);
            return null;
        }).when(customerProvider).save(eq(false), any());
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // thenAnswer hands out a new array on each call, so each save gets its own key buffer.
        when(config.generateCustomerSpecificKey(any())).thenAnswer(invocation -> new byte[32]);
        HttpURLConnection connection = mock(HttpURLConnection.class);
        // With 200 on every connection, neither save fails on its checks against the server or
        // challenge URLs.
        when(connection.getResponseCode()).thenReturn(200);
        HttpConnectionFactory connections = mock(HttpConnectionFactory.class);
        when(connections.openHttpConnectionWithCustomerTruststore(anyString(), anyBoolean(), any(), anyBoolean()))
                .thenReturn(connection);
        ScepSettingsBean bean = new ScepSettingsBean();
        // customerProvider is declared in AbstractSettingsBean, and getDeclaredField does not
        // search superclasses, so the declaring class is passed explicitly.
        inject(bean, AbstractSettingsBean.class, "customerProvider", customerProvider);
        inject(bean, ScepSettingsBean.class, "mdmSystemConfiguration", config);
        inject(bean, ScepSettingsBean.class, "httpConnectionFactory", connections);
        bean.setScepServerUrl("http://scep.example.com/scep");
        bean.setScepServerChallengeUrl("http://scep.example.com/challenge");
        bean.setScepChallengePwd("secret");

        // Both saves run on the same bean, so the second one sees whatever state the first left in
        // the password field.
        bean.onSaveSCEPSettings();
        bean.onSaveSCEPSettings();

        // the first save stores "secret" encrypted, the second keeps what is stored
        verify(customer, never()).setProperty("scep.challengePwd", "");
        // The default times(1) means exactly one save wrote "STORED" back.
        verify(customer).setProperty("scep.challengePwd", "STORED");
    }

    /**
     * Sets a private field on the class that declares it; a wrong class throws
     * NoSuchFieldException.
     */
    private static void inject(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
