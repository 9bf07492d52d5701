/*
 * Answers batch device lookups for a Cisco ISE-style endpoint with XML device lists. A lookup
 * returns either the devices for a given set of Wi-Fi MAC addresses or all devices whose NAC state
 * counts as compliant or not compliant. Each public method authorizes the session token to a
 * Customer, parses the XML body into a BatchDevicesRequest, reads the configured page size and
 * hands off to a private builder. The builders query devices through named JPA queries, scoped to
 * the customer's id unless the customer is an MTA customer. They pass the next page index (0 on
 * the last page) to CiscoISEUtils.createDeviceResponse and serialize the result with Simple XML
 * into the response body.
 */
package com.dalvavio.mobilecontrol.server.ciscoise;

import com.dalvavio.mobilecontrol.server.ciscoise.devices.BatchDevicesRequest;
import com.dalvavio.mobilecontrol.server.ciscoise.devices.DeviceResponse;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.CiscoISEUtils;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The class-level NOT_SUPPORTED is overridden on each public entry point by REQUIRES_NEW, so every
 * lookup runs in a new transaction of its own.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class CiscoISEBatchDevicesBean implements Serializable {

    private static final long serialVersionUID = 1887052984915149949L;

    /**
     * Regular expression for a literal plus sign, so an attribute filter such as "a+b" splits into
     * "a" and "b".
     */
    private static final String ATTRIBUTE_SEPARATOR = "\\+";
    /**
     * Filter value meaning no attribute restriction; it is passed on as a null filter array.
     */
    private static final String ATTRIBUTE_FILTER_ALL = "all";

    @Inject
    private Logger logger;

    @Inject
    private Authorization authorization;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * A null customer yields 401 and an unreadable body 400; otherwise the result of
     * createResponseForCompliance is returned.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDevicesByCompliance(String auth, int paging, String attributeFilter, byte[] data) {
        Response response = Response.serverError().build();
        Customer customer = null;
        // authorisation
        customer = authorization.authorizeSession(auth);
        if (customer == null) {
            logger.info("could not authorize session");
            response = Response.status(Status.UNAUTHORIZED).build();
            return response;
        }

        // parse request
        Serializer serializer = new Persister();
        BatchDevicesRequest batchDevicesRequest = null;
        try {
            // Any failure while building the stream or reading the XML, including malformed
            // content, is caught below and turned into 400.
            batchDevicesRequest = serializer.read(BatchDevicesRequest.class, new ByteArrayInputStream(data));
        } catch (Exception e) {
            logger.info("Could not read content", e);
            return Response.status(Status.BAD_REQUEST).build();
        }

        // Configured upper bound on devices per page, used as the page size by both builders.
        int maxQuerySize = config.getCoreCiscoISEQuerySize();

        logger.info("get batchdevices for query=\"compliance\", paging=\"" + paging + "\" " +
                "and attributefilter=\"" + attributeFilter +
                "\"");

        response = createResponseForCompliance(customer, paging, maxQuerySize, attributeFilter,
                batchDevicesRequest.getValueList());

        return response;
    }

    /**
     * Same authorize, parse and dispatch sequence as the compliance lookup, but the request values
     * are MAC addresses.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDevicesByMacaddresses(String auth, int paging, String attributeFilter, byte[] data) {
        Response response = Response.serverError().build();
        Customer customer = null;
        // authorisation
        customer = authorization.authorizeSession(auth);
        if (customer == null) {
            logger.info("could not authorize session");
            response = Response.status(Status.UNAUTHORIZED).build();
            return response;
        }

        // parse request
        Serializer serializer = new Persister();
        BatchDevicesRequest batchDevicesRequest = null;
        try {
            batchDevicesRequest = serializer.read(BatchDevicesRequest.class, new ByteArrayInputStream(data));
        } catch (Exception e) {
            logger.info("Could not read content", e);
            return Response.status(Status.BAD_REQUEST).build();
        }

        int maxQuerySize = config.getCoreCiscoISEQuerySize();

        logger.info("get batchdevices for query=\"macadress\", paging=\"" + paging + "\" " +
                "and attributefilter=\"" + attributeFilter +
                "\"");

        response = createResponseForMacadress(customer, paging, maxQuerySize, attributeFilter,
                batchDevicesRequest.getValueList());

        return response;
    }

    /**
     * Pages over the submitted MAC addresses rather than over database rows. Only the current
     * page's addresses are queried, and the paging value handed to the response is the next page
     * index, or 0 when this page is the last.
     */
    private Response createResponseForMacadress(Customer customer, int paging, int maxQuerySize, String attributeFilter, List<String> valueList) {
        String[] attributeFilters = null;
        // Compared exactly, so "ALL" is treated as a one-element filter list rather than as no
        // filter.
        if (!attributeFilter.equals(ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(ATTRIBUTE_SEPARATOR);
        }

        List<String> values;

        if (maxQuerySize < valueList.size()) {
            // index of the last (possibly partial) page
            int maxPaging = (valueList.size() - 1) / maxQuerySize;
            if (paging > maxPaging) {
                logger.error("could not handle request, invalid paging given");
                return Response.status(Status.BAD_REQUEST).build();
            }

            String[] queryValues = valueList.toArray(new String[valueList.size()]);
            int startIndex = paging * maxQuerySize;

            int arrayLength = maxQuerySize;

            // Continuing with 25 addresses and size 10: page 2 starts at 20, and 20+10 >= 25, so 5
            // addresses are copied and paging becomes 0. Page 0 copies 10 and paging becomes 1.
            // With exactly 20 addresses, page 1 ends at 20 and is also reported as last.
            if (startIndex + maxQuerySize >= queryValues.length) {
                arrayLength = queryValues.length - startIndex;
                paging = 0;
            } else {
                paging++;
            }
            String valuesArray[] = new String[arrayLength];
            System.arraycopy(queryValues, startIndex, valuesArray, 0, arrayLength);

            values = new ArrayList<String>();
            for (String mac : valuesArray) {
                values.add(mac);
            }
        } else {
            // When all addresses fit on one page, only page 0 exists; the list is used as
            // submitted and paging stays 0.
            if (paging != 0) {
                logger.error("could not handle request, invalid paging given");
                return Response.status(Status.BAD_REQUEST).build();
            }

            values = valueList;
        }

        List<Device> selectedDevices;

        TypedQuery<Device> tq;
        // MTA customers search devices of all customers; others are limited by customer id as
        // param3. Both match devices whose "Wi-Fi MAC address" property is in the current page's
        // list.
        if (customer.isMtaCustomer()) {
            tq = em.createNamedQuery("Device.selectAllByPropertyList", Device.class);
            tq.setParameter("param1", "Wi-Fi MAC address");
            tq.setParameter("param2", values);
        } else {
            tq = em.createNamedQuery("Device.selectByPropertyList", Device.class);
            tq.setParameter("param1", "Wi-Fi MAC address");
            tq.setParameter("param2", values);
            tq.setParameter("param3", customer.getCustomerId());
        }

        selectedDevices = tq.getResultList();

        // A separate copy of the queried addresses is passed to the response builder alongside the
        // found devices.
        ArrayList<String> macAddressList = new ArrayList<String>();
        for (String macAddress : values) {
            macAddressList.add(macAddress);
        }

        // create device response
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, macAddressList, null);

        Response response = null;
        try {
            byte[] content = null;
            Serializer serializer = new Persister();
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(plainOut);
            AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer);
            // The serializer writes into the writer, and the bytes are taken only after the
            // wrapping XmlWriter is closed, since OutputStreamWriter buffers characters until it
            // is flushed or closed.
            serializer.write(deviceResponse, writer);
            abstractXmlWriter.close();

            content = plainOut.toByteArray();

            response = Response.ok(content).build();
            return response;
        } catch (Exception e) {
            logger.error("could not create cisco ise batchdevices response message", e);
            return Response.serverError().build();
        }
    }

    /**
     * Pages over database rows instead: counts the matching devices, fetches the slice for the
     * requested page, and derives the next page index from the count.
     */
    private Response createResponseForCompliance(Customer customer, int paging, int maxQuerySize, String attributeFilter, List<String> valueList) {


        String[] attributeFilters = null;
        if (!attributeFilter.equals(ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(ATTRIBUTE_SEPARATOR);
        }

        // check compliance value
        boolean compliance = Boolean.parseBoolean(valueList.get(0));

        // Compliant means allowed by an admin or by compliance; not compliant means denied by
        // either. Other NAC states match neither query.
        List<NACState> nacCompliant = Arrays.asList(NACState.ALLOWED_BY_ADMIN, NACState.ALLOWED_BY_COMPLIANCE);
        List<NACState> nacNotCompliant = Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE);

        // get device count for response paging
        TypedQuery<Number> tq;
        if (customer.isMtaCustomer()) {
            tq = em.createNamedQuery("Device.countAllByNacState", Number.class);
            tq.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
        } else {
            tq = em.createNamedQuery("Device.countByNacState", Number.class);
            tq.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
            tq.setParameter("param2", customer.getCustomerId());
        }

        // Total number of matching devices, used only to decide whether a further page exists.
        int countDevices = tq.getSingleResult().intValue();

        int from = paging * maxQuerySize;

        TypedQuery<Device> tqDevices;

        if (customer.isMtaCustomer()) {
            tqDevices = em.createNamedQuery("Device.selectAllByNacState", Device.class);
            tqDevices.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
        } else {
            tqDevices = em.createNamedQuery("Device.selectByNacState", Device.class);
            tqDevices.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
            tqDevices.setParameter("param2", customer.getCustomerId());
        }

        // Page n starts at row n*size; for example, page 2 with size 10 fetches rows 20 to 29.
        tqDevices.setFirstResult(from);
        tqDevices.setMaxResults(maxQuerySize);

        List<Device> selectedDevices = tqDevices.getResultList();

        // With 25 matching devices and size 10, page 1 gives 2*10 = 20 < 25, so paging becomes 2.
        // Page 2 gives 30, not below 25, so paging becomes 0. A page past the end is not rejected
        // here; it yields no devices and paging 0.
        if (((paging + 1) * maxQuerySize) < countDevices) {
            paging++;
        } else {
            paging = 0;
        }

        // create device response
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, null);

        Response response = null;
        try {
            byte[] content = null;
            Serializer serializer = new Persister();
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(plainOut);
            AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer);
            serializer.write(deviceResponse, writer);
            abstractXmlWriter.close();

            content = plainOut.toByteArray();

            // Same serialization as in the MAC lookup; any failure there returns 500.
            response = Response.ok(content).build();
            return response;
        } catch (Exception e) {
            logger.error("could not create cisco ise batchdevices response message", e);
            return Response.serverError().build();
        }
    }
}
