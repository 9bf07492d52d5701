/*
 * Runs the compliance mailer's doWork against an EntityManager mock that accepts only query names
 * declared in Customer's NamedQueries annotation, records each parameter bound and returns a
 * single violation row. Afterwards the test extracts the :paramN placeholders from the expected
 * query's JPQL and requires the bound names to match them exactly. Finally it checks that the
 * Mailer mock received one HTML mail whose subject counts the devices, addressed to the row's
 * admin, with the device name in bold in the body.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.event.Event;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.TypedQuery;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The mailer's query is one of Customer's named queries, gets the parameters it names and its rows become one mail.
 */
public class ComplianceViolationAdminMailerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theCustomerQueryOfTheSlotMailsTheViolatingDevices() throws Exception {
        // Reading the annotation means a renamed or removed query makes the mock throw instead of
        // silently answering.
        Map<String, String> jpql = new HashMap<>();
        for (NamedQuery namedQuery : Customer.class.getAnnotation(NamedQueries.class).value()) {
            jpql.put(namedQuery.name(), namedQuery.query());
        }
        Map<String, Object> bound = new HashMap<>();
        EntityManager em = mock(EntityManager.class);
        // Only the Object[] result-type overload is answered; an unknown name throws
        // IllegalArgumentException, as JPA specifies for an undefined named query.
        when(em.createNamedQuery(anyString(), eq(Object[].class))).thenAnswer(created -> {
            if (!jpql.containsKey(created.getArgument(0))) {
                throw new IllegalArgumentException("No query defined for that name [" + created.getArgument(0) + "]");
            }
            TypedQuery<Object[]> query = mock(TypedQuery.class);
            // Each bound value is stored under its name and the same mock is returned, so chained
            // setParameter calls keep working; a name bound twice keeps its last value.
            when(query.setParameter(anyString(), any())).thenAnswer(set -> {
                bound.put(set.getArgument(0), set.getArgument(1));
                return query;
            });
            // Every created query returns this one row; its second, third and sixth values
            // reappear in the subject, the recipient list and the body checked below.
            when(query.getResultList()).thenReturn(Collections.singletonList(new Object[]{1L, "demo",
                "admin@127.0.0.1", "en", 3L, "laptop", null, ComplianceCriteriaType.general_min_osversion, "10.0"}));
            return query;
        });
        // em is written directly, while the three other collaborators are private and set by
        // reflection.
        ComplianceViolationAdminMailer mailer = new ComplianceViolationAdminMailer();
        mailer.em = em;
        ClusterNodeController cluster = mock(ClusterNodeController.class);
        // Stubbed to true because an unstubbed Mockito boolean answers false.
        when(cluster.isMasterNode()).thenReturn(true);
        set(mailer, "clusterNodeController", cluster);
        set(mailer, "errorEvent", mock(Event.class));
        Mailer smtp = mock(Mailer.class);
        set(mailer, "mailer", smtp);

        mailer.doWork();

        // Collects each distinct placeholder written as :param plus one digit, e.g. ":param1 ...
        // :param2 ... :param1" gives {param1, param2}; a two-digit name such as param10 would be
        // read as param1.
        String text = jpql.get("Customer.select_customer_and_violated_device_info");
        Set<String> named = new HashSet<>();
        Matcher parameter = Pattern.compile(":(param\\d)").matcher(text);
        while (parameter.find()) {
            named.add(parameter.group(1));
        }
        // Exact set equality, so both an unbound placeholder and a surplus bound name fail.
        assertEquals(named, bound.keySet());
        // param1 must be a LIKE pattern around a two-digit time, e.g. "%07:30%".
        assertTrue(((String) bound.get("param1")).matches("%\\d\\d:\\d\\d%"));
        ArgumentCaptor<String> body = ArgumentCaptor.forClass(String.class);
        // With one row the subject reads "1 device(s)", and the recipient array must hold exactly
        // the row's one address.
        verify(smtp).sendHtmlMail(eq("1 device(s) of customer demo violate the compliance rules"), body.capture(),
            eq(new String[]{"admin@127.0.0.1"}), any(MimeBodyPart[].class));
        assertTrue(body.getValue().contains("<strong>laptop</strong>"));
    }

    /**
     * Uses the target's runtime class, so the field must be declared on that class and not on a
     * parent.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
