package com.dalvavio.mobilecontrol.server.ciscoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.NACState;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Test;

/**
 * The compliance query binds what Device's NAC state queries name: the MAC property key, the customer and the states.
 */
public class CiscoISEDevicesBeanTest {

    @Test
    @SuppressWarnings("unchecked")
    public void complianceQueriesGetTheParametersTheyName() throws Exception {
        Map<String, Map<String, Object>> bound = new HashMap<>();
        EntityManager em = mock(EntityManager.class);
        when(em.createNamedQuery(anyString(), any(Class.class))).thenAnswer(created -> {
            Map<String, Object> parameters = new HashMap<>();
            bound.put(created.getArgument(0), parameters);
            TypedQuery<Object> query = mock(TypedQuery.class);
            when(query.setParameter(anyString(), any())).thenAnswer(set -> {
                parameters.put(set.getArgument(0), set.getArgument(1));
                return query;
            });
            when(query.getSingleResult()).thenReturn(0L);
            when(query.getResultList()).thenReturn(Collections.emptyList());
            return query;
        });
        CiscoISEDevicesBean bean = new CiscoISEDevicesBean();
        set(bean, "em", em);
        set(bean, "logger", Logger.getLogger(CiscoISEDevicesBean.class));
        Customer customer = mock(Customer.class);
        when(customer.getCustomerId()).thenReturn(1L);

        assertEquals(200, bean.createResponseForCompliance(customer, 0, 100, false, "all", "2").getStatus());
        when(customer.isMtaCustomer()).thenReturn(true);
        assertEquals(200, bean.createResponseForCompliance(customer, 0, 100, false, "all", "2").getStatus());

        Map<String, String> jpql = new HashMap<>();
        for (NamedQuery namedQuery : Device.class.getAnnotation(NamedQueries.class).value()) {
            jpql.put(namedQuery.name(), namedQuery.query());
        }
        assertEquals(4, bound.size());
        for (Map.Entry<String, Map<String, Object>> query : bound.entrySet()) {
            String text = jpql.get(query.getKey());
            Set<String> named = new HashSet<>();
            Matcher parameter = Pattern.compile(":(param\\d)").matcher(text);
            while (parameter.find()) {
                named.add(parameter.group(1));
            }
            assertEquals(query.getKey(), named, query.getValue().keySet());
            Matcher states = Pattern.compile("nacState in :(param\\d)").matcher(text);
            assertTrue(states.find());
            assertEquals(query.getKey(), Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE),
                query.getValue().get(states.group(1)));
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
