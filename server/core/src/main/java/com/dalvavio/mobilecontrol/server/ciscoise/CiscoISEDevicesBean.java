/*
 * Answers device-list requests from a network access control client. Each public entry point first
 * turns the session token into a Customer and returns 401 when that gives null. It then hands off
 * to one protected builder per lookup kind: MAC address, compliance state, UDID, IMEI/MEID, or all
 * devices. A builder splits the attribute filter into an array and runs a named JPA query, scoped
 * to the customer unless the customer is an MTA customer. The paged builders also compute the next
 * page number. The rows then go through CiscoISEUtils.createDeviceResponse, and
 * createResponseFromDeviceResponse turns the result into XML bytes.
 */
package com.dalvavio.mobilecontrol.server.ciscoise;

import com.dalvavio.mobilecontrol.server.ciscoise.devices.DeviceResponse;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.ciscoise.tools.CiscoISEUtils;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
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

import org.apache.commons.lang.math.NumberUtils;
import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Transactions are not supported by default, but each public method overrides this with
 * REQUIRES_NEW and so runs in a fresh container transaction. The protected builders are called on
 * this, which bypasses the container proxy, so they run inside the caller's transaction and not as
 * separate container calls.
 */
@Stateless
@TransactionAttribute(value=TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class CiscoISEDevicesBean implements Serializable {

    private static final long serialVersionUID = 5426541195818163341L;
    /**
     * Regex for a literal plus sign, so a filter such as "a+b" splits into {"a", "b"}. An
     * unescaped + is a dangling quantifier, and split would throw a PatternSyntaxException.
     */
    private static final String ATTRIBUTE_SEPARATOR = "\\+";
    /**
     * Filter value meaning no attribute filtering, in which case the builders pass a null filter
     * array. The comparison is exact and case-sensitive, so "ALL" is treated as a one-element
     * filter.
     */
    private static final String ATTRIBUTE_FILTER_ALL = "all";
    /**
     * Values accepted in the queryCriteria argument of getDevices. They are matched with equals,
     * so any other value, including null, falls through to listing all devices.
     */
    public static final String QUERY_CRITERIA_MAC = "macaddress";
    public static final String QUERY_CRITERIA_COMPLIANCE = "compliance";
    public static final String QUERY_CRITERIA_MEID = "meid";
    public static final String QUERY_CRITERIA_IMEI = "imei";
    public static final String QUERY_CRITERIA_UDID = "udid";

    @Inject
    private Logger logger;
    @Inject
    private Authorization authorization;

    @PersistenceContext
    private EntityManager em;
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Single entry point that dispatches on queryCriteria and always passes API version "2" to the
     * builders, while the typed entry points below pass null. NumberUtils.toInt turns a missing or
     * non-numeric pagingParam into page 0.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDevices(String auth, String pagingParam, String attributeFilter, String queryCriteria, String critieriaValue) {

        // Placeholder only; every path below replaces it.
        Response response = Response.serverError().build();
        Customer customer = null;
        // A null customer counts as failed authorization and ends the call with 401 before any
        // query runs.
        customer = this.authorization.authorizeSession(auth);

        if (customer == null) {
            this.logger.info("could not authorize session" );
            response = Response.status(Response.Status.UNAUTHORIZED).build();
            return response;
        }

        int paging = NumberUtils.toInt(pagingParam);
        int maxQuerySize = this.config.getCoreCiscoISEQuerySize();

        if (QUERY_CRITERIA_MAC.equals(queryCriteria)) {
            response = this.createResponseForMacaddress(customer, paging, maxQuerySize, critieriaValue, attributeFilter, "2");
        } else if (QUERY_CRITERIA_COMPLIANCE.equals(queryCriteria)) {
            // The criterion value is parsed to a boolean here: true selects the allowed states and
            // false the denied ones.
            response = this.createResponseForCompliance(customer, paging, maxQuerySize, BooleanParser.isValueTrue(critieriaValue), attributeFilter, "2");
        } else if (QUERY_CRITERIA_UDID.equals(queryCriteria)) {
            response = this.createResponseForUdid(customer, critieriaValue, attributeFilter, "2");
        } else if ((QUERY_CRITERIA_IMEI.equals(queryCriteria)) || (QUERY_CRITERIA_MEID.equals(queryCriteria))) {
            // imei and meid share one builder, which binds the criterion name itself as the
            // property key parameter.
            response = this.createResponseForImeiOrMeid(customer, queryCriteria, critieriaValue, attributeFilter, "2");
        } else { // no query parameters -> return all devices (paging needed)
            response = this.createResponseForAllDevices(customer, paging, maxQuerySize, attributeFilter, "2");
        }
        return response;
    }

    /**
     * Lists all devices for a page number the caller has already parsed, passing a null API
     * version.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDevicesByAttributeFilter(String auth, int paging, String attributeFilter) {

        Response response = Response.serverError().build();
        Customer customer = null;
        customer = this.authorization.authorizeSession(auth);

        if (customer == null) {
            this.logger.info("could not authorize session" );
            response = Response.status(Response.Status.UNAUTHORIZED).build();
            return response;
        }

        int maxQuerySize = this.config.getCoreCiscoISEQuerySize();
        response = createResponseForAllDevices(customer, paging, maxQuerySize, attributeFilter, null);

        return response;
    }

    /**
     * MAC lookup; the paging argument is taken but the builder resets it to 0 in the response.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDeviceByMacaddress(String auth, int paging, String macaddress, String attributeFilter) {

        Response response = Response.serverError().build();
        Customer customer = null;
        customer = this.authorization.authorizeSession(auth);

        if (customer == null) {
            this.logger.info("could not authorize session" );
            response = Response.status(Response.Status.UNAUTHORIZED).build();
            return response;
        }

        int maxQuerySize = this.config.getCoreCiscoISEQuerySize();
        response = this.createResponseForMacaddress(customer, paging, maxQuerySize, macaddress, attributeFilter, null);

        return response;
    }

    /**
     * Compliance lookup with an already-parsed boolean and page number; the API version passed on
     * is null.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getDevicesByCompliance(String auth, int paging, boolean compliance, String attributeFilter) {

        Response response = Response.serverError().build();
        Customer customer = null;
        customer = this.authorization.authorizeSession(auth);

        if (customer == null) {
            this.logger.info("could not authorize session" );
            response = Response.status(Response.Status.UNAUTHORIZED).build();
            return response;
        }

        int maxQuerySize = this.config.getCoreCiscoISEQuerySize();
        response = this.createResponseForCompliance(customer, paging, maxQuerySize, compliance, attributeFilter, null);

        return response;
    }

    /**
     * Counts the matching devices first, then fetches the requested page with the same state list
     * and customer scope. The response carries the next page number, or 0 when this is the last
     * page. attributeFilter must not be null, because it is compared with equals before anything
     * else.
     */
    protected Response createResponseForCompliance(Customer customer, int paging, int maxQuerySize, boolean compliance, String attributeFilter, String apiVersion) {

        String[] attributeFilters = null;
        if (!attributeFilter.equals(CiscoISEDevicesBean.ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(CiscoISEDevicesBean.ATTRIBUTE_SEPARATOR);
        }

        //calculate total amount of hits
        TypedQuery<Number> tq;
        // Only these four states are ever bound: allowed by admin or by compliance counts as
        // compliant, and denied by either counts as non-compliant.
        final List<NACState> nacCompliant = Arrays.asList(NACState.ALLOWED_BY_ADMIN, NACState.ALLOWED_BY_COMPLIANCE);
        final List<NACState> nacNotCompliant = Arrays.asList(NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE);

        // MTA customers use the query variant that takes no customer id; other customers bind
        // their own id as param2.
        if (customer.isMtaCustomer()) {
            tq = this.em.createNamedQuery("Device.countAllByNacState", Number.class);
            tq.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
        } else {
            tq = this.em.createNamedQuery("Device.countByNacState", Number.class);
            tq.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
            tq.setParameter("param2", customer.getCustomerId());
        }

        // The count and the select take the same state and customer parameters; if they diverged, the
        // next-page number would not match the rows actually returned.
        int countDevices = tq.getSingleResult().intValue();
        // Zero-based page to row offset; page 2 with size 50 starts at row 100.
        int from = paging * maxQuerySize;

        //get the results
        TypedQuery<Device> tqDevices;
        if (customer.isMtaCustomer()) {
            tqDevices = this.em.createNamedQuery("Device.selectAllByNacState", Device.class);
            tqDevices.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
        } else {
            tqDevices = this.em.createNamedQuery("Device.selectByNacState", Device.class);
            tqDevices.setParameter("param1", compliance ? nacCompliant : nacNotCompliant);
            tqDevices.setParameter("param2", customer.getCustomerId());
        }
        tqDevices.setFirstResult(from);
        tqDevices.setMaxResults(maxQuerySize);
        List<Device> selectedDevices = tqDevices.getResultList();

        // increase paging for response
        if ((((paging + 1) * maxQuerySize) < countDevices)) {
            // Reached only when rows remain past this page. With size 50 and 120 devices, page 1
            // gives 2*50=100<120, so 2 is returned. Page 2 gives 150, which is not below 120, so 0
            // marks the end.
            paging++;
        } else {
            paging = 0;
        }

        // Passes on the next page number, the fetched rows, the split filter (null for "all") and
        // the API version.
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, apiVersion);
        return this.createResponseFromDeviceResponse(deviceResponse);
    }

    /**
     * Binds the criterion name and value to the named query and fetches every match without offset
     * or limit. The response always reports page 0.
     */
    protected Response createResponseForImeiOrMeid(Customer customer, String critieria, String value, String attributeFilter, String apiVersion) {

        String[] attributeFilters = null;
        if (!attributeFilter.equals(CiscoISEDevicesBean.ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(CiscoISEDevicesBean.ATTRIBUTE_SEPARATOR);
        }

        //get the results
        TypedQuery<Device> tqDevices;
        if (customer.isMtaCustomer()) {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyKeyLikeAndPropValue", Device.class);
            tqDevices.setParameter("param1", critieria);
            tqDevices.setParameter("param2", value);
        } else {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyKeyLikeAndPropValueAndCustomerId", Device.class);
            tqDevices.setParameter("param1", critieria);
            tqDevices.setParameter("param2", value);
            tqDevices.setParameter("param3", customer.getCustomerId());
        }

        // Without setMaxResults, every matching row is loaded into this one response.
        List<Device> selectedDevices = tqDevices.getResultList();

        // always use paging 0 -> we expect no so many results
        int paging = 0;
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, apiVersion);
        return this.createResponseFromDeviceResponse(deviceResponse);
    }

    /**
     * Matches devices whose "UDID" property equals the given value. As with IMEI/MEID, no row
     * limit is set and page 0 is reported.
     */
    protected Response createResponseForUdid(Customer customer, String udid, String attributeFilter, String apiVersion) {

        String[] attributeFilters = null;
        if (!attributeFilter.equals(CiscoISEDevicesBean.ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(CiscoISEDevicesBean.ATTRIBUTE_SEPARATOR);
        }

        //get the results
        TypedQuery<Device> tqDevices;
        if (customer.isMtaCustomer()) {
            tqDevices = this.em.createNamedQuery("Device.selectAllByProperty", Device.class);
            tqDevices.setParameter("param1", "UDID");
            tqDevices.setParameter("param2", udid);
        } else {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyAndCustomerId", Device.class);
            tqDevices.setParameter("param1", "UDID");
            tqDevices.setParameter("param2", udid);
            tqDevices.setParameter("param3", customer.getCustomerId());
        }

        List<Device> selectedDevices = tqDevices.getResultList();

        // always use paging 0 -> we expect no so many results
        int paging = 0;
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, apiVersion);
        return this.createResponseFromDeviceResponse(deviceResponse);
    }

    /**
     * Binds the fixed "MAC address" key and the given value. No offset or limit is set, so every
     * matching row is fetched whatever paging and maxQuerySize hold.
     */
    protected Response createResponseForMacaddress(Customer customer, int paging, int maxQuerySize, String macaddress, String attributeFilter, String apiVersion) {

        String[] attributeFilters = null;
        if (!attributeFilter.equals(CiscoISEDevicesBean.ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(CiscoISEDevicesBean.ATTRIBUTE_SEPARATOR);
        }

        //get the results
        TypedQuery<Device> tqDevices;
        if (customer.isMtaCustomer()) {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyValueAndKeyLike", Device.class);
            tqDevices.setParameter("param1", "MAC address");
            tqDevices.setParameter("param2", macaddress);
        } else {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyValueAndKeyLikeAndCustomerId", Device.class);
            tqDevices.setParameter("param1", "MAC address");
            tqDevices.setParameter("param2", macaddress);
            tqDevices.setParameter("param3", customer.getCustomerId());
        }

        List<Device> selectedDevices = tqDevices.getResultList();

        // always use paging 0 -> we expect max 1 result
        paging = 0;
        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, apiVersion);
        return this.createResponseFromDeviceResponse(deviceResponse);
    }

    /**
     * Pages through devices matched on the "MAC address" key. The count and the page bind the same
     * key and customer scope, so the next-page number agrees with the rows. With size 50 and 30
     * devices, page 0 fetches rows 0 to 29; 1*50=50 is not below 30, so 0 is returned.
     */
    protected Response createResponseForAllDevices(Customer customer, int paging, int maxQuerySize, String attributeFilter, String apiVersion) {

        String[] attributeFilters = null;
        if (!attributeFilter.equals(CiscoISEDevicesBean.ATTRIBUTE_FILTER_ALL)) {
            attributeFilters = attributeFilter.split(CiscoISEDevicesBean.ATTRIBUTE_SEPARATOR);
        }

        //calculate total amount of hits
        TypedQuery<Number> tq;
        if (customer.isMtaCustomer()) {
            tq = this.em.createNamedQuery("Device.countByPropertyKeyLike", Number.class);
            tq.setParameter("param1", "MAC address");
        } else {
            tq = this.em.createNamedQuery("Device.countByPropertyKeyLikeAndCustomerId", Number.class);
            tq.setParameter("param1", "MAC address");
            tq.setParameter("param2", customer.getCustomerId());
        }

        // The count query yields a Number, which is narrowed to int for the paging arithmetic.
        int countDevices = tq.getSingleResult().intValue();
        int from = paging * maxQuerySize;

        //get the results
        TypedQuery<Device> tqDevices;
        if (customer.isMtaCustomer()) {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyKeyLike", Device.class);
            tqDevices.setParameter("param1", "MAC address");
        } else {
            tqDevices = this.em.createNamedQuery("Device.selectAllByPropertyKeyLikeAndCustomerId", Device.class);
            tqDevices.setParameter("param1", "MAC address");
            tqDevices.setParameter("param2", customer.getCustomerId());
        }
        // JPA rejects a negative first result, so a negative page number makes this call throw.
        tqDevices.setFirstResult(from);
        tqDevices.setMaxResults(maxQuerySize);
        List<Device> selectedDevices = tqDevices.getResultList();

        // increase paging for response
        if ((((paging + 1) * maxQuerySize) < countDevices)) {
            paging++;
        } else {
            paging = 0; // last response or no paging -> return paging 0
        }

        DeviceResponse deviceResponse = CiscoISEUtils.createDeviceResponse(paging, selectedDevices, attributeFilters, null, apiVersion);
        return this.createResponseFromDeviceResponse(deviceResponse);
    }

    /**
     * Serializes the response object to XML with Simple's Persister into an in-memory buffer and
     * returns the bytes as a 200 body. Any exception on the way is logged and turned into a 500
     * response.
     */
    protected Response createResponseFromDeviceResponse(DeviceResponse deviceResponse) {
        this.logger.debug("createResponseFromDeviceResponse()"); //$NON-NLS-1$
        Response response = null;

        try {
            byte[] content = null;
            Serializer serializer = new Persister();
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            // OutputStreamWriter encodes with the platform default charset and may hold characters
            // in its buffer until flushed or closed.
            Writer writer = new OutputStreamWriter(plainOut);
            AbstractXmlWriter abstractXmlWriter = new XmlWriter(writer); //doesn't use declare_name_space then
            serializer.write(deviceResponse, writer);
            // The writer is closed through the wrapper before the buffer is read; otherwise
            // characters still held by the OutputStreamWriter could be missing from the bytes.
            abstractXmlWriter.close();
            content = plainOut.toByteArray();

            // The body is the raw byte array; no media type is set here.
            response = Response.ok(content).build();
            return response;
        } catch (Exception e) {
            this.logger.error("could not create cisco ise devices response message",e ); //$NON-NLS-1$
        }

        return Response.serverError().build();
    }
}
