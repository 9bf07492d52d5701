/*
 * Checks which values the single and batch compliance queries bind to Device's named queries. The
 * mocked entity manager parses each requested named query with Hibernate's HQL parser and learns
 * which property each named parameter is compared with. It records every setParameter call under
 * that property, one map per created query, in creation order. Both beans run once for a non-MTA
 * customer and once for an MTA customer. The maps must show the two denied NAC states plus
 * customer 1 in the first round, and the states alone in the second.
 */
package com.dalvavio.mobilecontrol.server.ciscoise;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.NACState;

import antlr.collections.AST;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.TypedQuery;

import org.hibernate.hql.internal.antlr.HqlTokenTypes;
import org.hibernate.hql.internal.ast.HqlParser;
import org.jboss.logging.Logger;
import org.junit.Test;

/**
 * Both compliance queries bind the parameters of Device's NAC state queries, as Hibernate's HQL parser reads them:
 * the states where the query compares the NAC state and the customer where it compares the customer id.
 */
public class CiscoISEDevicesBeanTest {

    @Test
    @SuppressWarnings("unchecked")
    public void complianceQueriesBindWhatTheNamedQueriesCompare() throws Exception {
        Map<String, String> jpql = new HashMap<>();
        // Reads the query texts directly from Device's @NamedQueries annotation, keyed by query
        // name, so the check follows any change to those queries.
        for (NamedQuery namedQuery : Device.class.getAnnotation(NamedQueries.class).value()) {
            jpql.put(namedQuery.name(), namedQuery.query());
        }
        List<Map<String, Object>> bound = new ArrayList<>();
        EntityManager em = mock(EntityManager.class);
        when(em.createNamedQuery(anyString(), any(Class.class))).thenAnswer(created -> {
            // Parses the JPQL for the requested name; statement() builds the tree that getAST()
            // then returns.
            HqlParser parser = HqlParser.getInstance(jpql.get(created.getArgument(0)));
            parser.statement();
            Map<String, String> compared = new HashMap<>();
            parameters(parser.getAST(), null, compared);
            Map<String, Object> values = new HashMap<>();
            // The map is added before any parameter is set, so bound keeps the order in which
            // queries are created.
            bound.add(values);
            TypedQuery<Object> query = mock(TypedQuery.class);
            when(query.setParameter(anyString(), any())).thenAnswer(set -> {
                // Keys each value by the compared property rather than the parameter name. A name
                // that sits under no comparison is stored under null, which makes the final
                // equality fail.
                values.put(compared.get(set.getArgument(0)), set.getArgument(1));
                return query;
            });
            // With 0 as every single result and no rows for lists, both beans finish with no
            // devices.
            when(query.getSingleResult()).thenReturn(0L);
            when(query.getResultList()).thenReturn(Collections.emptyList());
            return query;
        });
        Customer customer = mock(Customer.class);
        when(customer.getCustomerId()).thenReturn(1L);
        Authorization authorization = mock(Authorization.class);
        when(authorization.authorizeSession("auth")).thenReturn(customer);
        CiscoISEDevicesBean bean = new CiscoISEDevicesBean();
        CiscoISEBatchDevicesBean batch = new CiscoISEBatchDevicesBean();
        for (Object target : Arrays.asList(bean, batch)) {
            set(target, "em", em);
            set(target, "logger", Logger.getLogger(target.getClass()));
            set(target, "authorization", authorization);
            set(target, "config", mock(MdmSystemConfiguration.class));
        }
        // The batch request body: an ise_api document naming attributes, with a filter value of
        // false.
        byte[] notCompliant = "<ise_api><name>attributes</name><filter><value>false</value></filter></ise_api>".getBytes();

        for (boolean mta : new boolean[] {false, true}) {
            when(customer.isMtaCustomer()).thenReturn(mta);
            assertEquals(200, bean.createResponseForCompliance(customer, 0, 100, false, "all", "2").getStatus());
            assertEquals(200, batch.getDevicesByCompliance("auth", 0, "all", notCompliant).getStatus());
        }

        Map<String, Object> ofCustomer = new HashMap<>();
        // These values are bound as a list, so the order of the two denied states matters.
        ofCustomer.put("nacState", Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE));
        ofCustomer.put("customerId", 1L);
        Map<String, Object> ofAll = Collections.singletonMap("nacState", ofCustomer.get("nacState"));
        // The four calls create four queries per round: the first, non-MTA round binds the
        // customer as well, and the MTA round binds the states only.
        assertEquals(Arrays.asList(ofCustomer, ofCustomer, ofCustomer, ofCustomer, ofAll, ofAll, ofAll, ofAll), bound);
    }

    /**
     * Maps each named parameter to the property that its comparison ("in" or "=") has on the left.
     */
    private static void parameters(AST node, String property, Map<String, String> compared) {
        // Walks a sibling chain and recurses into each node's children. A COLON node is a named
        // parameter, and its first child holds the name. An IN or EQ node sets the property for
        // its subtree to the name after the first child of its left operand. For example, in a.b =
        // :p the left operand is the DOT node with children a and b, so p maps to b. Everywhere
        // else the inherited property, null at the top, passes down unchanged.
        for (; node != null; node = node.getNextSibling()) {
            if (node.getType() == HqlTokenTypes.COLON) {
                compared.put(node.getFirstChild().getText(), property);
            }
            boolean comparison = node.getType() == HqlTokenTypes.IN || node.getType() == HqlTokenTypes.EQ;
            parameters(node.getFirstChild(), comparison ? node.getFirstChild().getFirstChild().getNextSibling().getText()
                : property, compared);
        }
    }

    /**
     * Sets a field declared by the target's own class.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
