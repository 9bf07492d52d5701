/*
 * Checks IPAddressFilter.accessAllowed for the ADMIN component. A whitelist made only of malformed
 * entries denies access, while an empty whitelist allows any address. The helper injects into the
 * private mdmConfig field a mocked configuration that serves the given whitelist text.
 */
package com.dalvavio.mobilecontrol.server.commons.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;

import org.junit.Test;

import com.dalvavio.mobilecontrol.server.commons.filter.IPAddressFilter.FilterTargetComponent;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;

public class IPAddressFilterTest {

    private IPAddressFilter filterWithAdminWhitelist(String whitelist) throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        when(config.getGuiAccessIpWhitelist()).thenReturn(whitelist);
        IPAddressFilter filter = new IPAddressFilter();
        Field field = IPAddressFilter.class.getDeclaredField("mdmConfig");
        field.setAccessible(true);
        field.set(filter, config);
        return filter;
    }

    @Test
    public void deniesWhenEveryConfiguredEntryIsMalformed() throws Exception {
        // A /33 prefix exceeds the 32 bits of an IPv4 address, so the only entry is invalid and no
        // address is allowed.
        assertFalse(filterWithAdminWhitelist("10.0.0.1/33").accessAllowed("192.0.2.10", FilterTargetComponent.ADMIN));
    }

    @Test
    public void allowsEveryAddressWithoutWhitelist() throws Exception {
        // An empty whitelist string counts as no whitelist at all.
        assertTrue(filterWithAdminWhitelist("").accessAllowed("192.0.2.10", FilterTargetComponent.ADMIN));
    }
}
