package com.dalvavio.mobilecontrol.server.sgnintegration;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.sgnconfig.SgnServerConfiguration;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.sgnintegration.api.ExecCommandResponse;
import com.dalvavio.mobilecontrol.server.sgnintegration.api.XmlCommand;
import com.dalvavio.mobilecontrol.server.sgnintegration.api.XmlRequest;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Request scoped, so each request gets its own client with its own injected logger and config.
 */
@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class SafeGuardApiClient
{
  // namespace http://tempuri.org/
  private static final String SERVER_URI_NS = "http://tempuri.org/";
  private static final String SOAP_ACTION_EXEC_CMD = SERVER_URI_NS + "ExecCommand";
  private static final String CONTENT_TYPE_REQUEST = "text/xml; charset=utf-8";

  @Inject
  private Logger logger;

  @Inject
  private MdmSystemConfiguration config;

  @Inject
  private HttpConnectionFactory connFactory;

  @PersistenceContext
  private EntityManager em;

  /**
   * The keyring request for the newer generation's customer: the same customer row, read as this
   * generation's customer.
   */
  public ExecCommandResponse requestKeyring(final com.dalvavio.mobilecontrol.server.commons.customer.Customer customer,
                               final SgnServerConfiguration sgnServerConfig, final String userGuid,
                               final Certificate clientCertificate) throws Exception
  {
    return requestKeyring(em.find(Customer.class, customer.getCustomerId()), sgnServerConfig, userGuid, clientCertificate);
  }

  /**
   * Perform a keyringRequest against the provided serviceURI with the provided parameters.
   * 
   * @param customer
   *          the customer to which the request correlates
   * @param sgnServerConfig
   *          the configuration for which the request is initiated
   * @param userGuid
   *          the guid of the active directory user
   * @param clientCertificate
   *          the certificate that should be activated for usage on this devices
   *          (not the Dalvavio Mobile Control server certificate)
   * @throws Exception
   */
  public ExecCommandResponse requestKeyring(final Customer customer, final SgnServerConfiguration sgnServerConfig,
                               final String userGuid, final Certificate clientCertificate) throws Exception
  {
    InputStream in = null;
    OutputStream out = null;
    try
    {
      // Create SOAP request
      SOAPMessage soapMessage = createSOAPRequest(customer, userGuid, clientCertificate);

      final HttpURLConnection conn = this.connFactory.openHttpConnection(sgnServerConfig.getSgnServerUrl(), true);
      conn.setAllowUserInteraction(true);
      conn.setRequestProperty("Content-Type", CONTENT_TYPE_REQUEST);
      // Value for the SOAPAction: header field
      conn.setRequestProperty("SOAPAction", SOAP_ACTION_EXEC_CMD);
      // Must come before getOutputStream(), which throws otherwise. The body must also be written
      // completely before the response stream is opened.
      conn.setDoOutput(true);
      out = conn.getOutputStream();
      soapMessage.writeTo(out);

      // getInputStream() throws on HTTP error statuses, so an error response body is never parsed
      // and the call ends in the catch block.
      MessageFactory factory = MessageFactory.newInstance();
      in = conn.getInputStream();
      // No response headers are passed, so the default SOAP 1.1 factory parses the body as a plain
      // SOAP envelope.
      soapMessage = factory.createMessage(new MimeHeaders(), in);

      return parseSOAPResponse(soapMessage);
    }
    catch (final Exception e)
    {
      // The original exception is rethrown unchanged, so callers see its real type.
      this.logger.error("could not request sgn keyring");
      throw e;
    }
    finally
    {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Parse the provided SOAPMessage and extract the ExecuteCommandResponse xml contained in it
   * 
   * @param message
   *          the soap message received from SGN server
   * @return the parsed response object
   * @throws SOAPException
   *           if the soap message can't be parsed
   * @throws ParseException
   *           if the xml is not valid
   */
  ExecCommandResponse parseSOAPResponse(final SOAPMessage message) throws SOAPException, ParseException
  {
    this.logger.debug("parseSOAPResponse()");
    // DOM child nodes include text nodes, so whitespace around the response element counts as an
    // extra child and is rejected.
    final NodeList nodeList = message.getSOAPBody().getChildNodes();
    if (nodeList.getLength() != 1)
    {
      throw new ParseException("received unexpected response from SGN, SOAP body has " + nodeList.getLength() +
                               " children instead of 1");
    }

    Node node = nodeList.item(0);
    // getNodeName() includes any prefix, so a prefixed "ns:ExecCommandResponse" is rejected too.
    if (!"ExecCommandResponse".equals(node.getNodeName()))
    {
      throw new ParseException("received unexpected response from SGN, SOAP body contains \"" + node.getNodeName() +
                               "\" instead of \"" + "ExecCommandResponse" + "\"");
    }
    StringWriter sw = new StringWriter();
    try
    {
      // The identity transform turns just this node back into an XML string for the Simple XML
      // parser.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(sw));
    }
    catch (TransformerException e)
    {
      throw new ParseException("could not transform node \"" + node + "\" to xml string", e);
    }
    return ExecCommandResponse.fromXml(sw.toString());
  }

  /**
   * Create a soap request document from the provided parameters
   * 
   * @param customer
   *          the customer to which the request correlates
   * @param userGuid
   *          the guid of the active directory user
   * @param clientCertificate
   *          the certificate that should be activated for usage on this devices
   *          (not the Dalvavio Mobile Control server certificate)
   * @return the SOAP request document.
   * @throws Exception
   */
  private SOAPMessage createSOAPRequest(Customer customer, final String userGuid,
                                               final Certificate clientCertificate) throws Exception
  {
    this.logger.debug("createSOAPRequest()");

    // For example, customer id 42 and insert time 1000 give the machine name "42-1000". It stays
    // the same for the same customer on every request.
    String machineName = customer.getCustomerId() + "-" + customer.getInsertDate().getTime();

    MessageFactory messageFactory = MessageFactory.newInstance();
    SOAPMessage soapMessage = messageFactory.createMessage();
    SOAPPart soapPart = soapMessage.getSOAPPart();

    // SOAP Body
    SOAPEnvelope envelope = soapPart.getEnvelope();
    SOAPBody soapBody = envelope.getBody();

    SOAPElement execCommandElem = soapBody.addChildElement("ExecCommand", "", SERVER_URI_NS);
    SOAPElement cmdElem = execCommandElem.addChildElement("Cmd");

    // ISO_INSTANT converts to UTC and ends with "Z", whatever the server's zone.
    XmlCommand.Machine machine = new XmlCommand.Machine(machineName,
                                                        ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT));
    XmlCommand xmlCmd = new XmlCommand(machine);

    XmlRequest xmlRequest = new XmlRequest(userGuid, Base64.encodeBase64String(clientCertificate.getEncoded()));

    // The signature has to be set before toXml(), because SIGNATURE is a required element. It
    // covers only the unsigned parts, so it can be computed first.
    xmlCmd.setSignature(signData(xmlCmd, xmlRequest, customer));

    // Whitespace between tags is collapsed the same way as in signData, so the sent text matches
    // the signed text byte for byte. Both XML documents travel as escaped text, not as child
    // elements.
    cmdElem.addTextNode(xmlCmd.toXml().replaceAll(">\\s*<", "><"));
    SOAPElement xmlRequestElem = execCommandElem.addChildElement("xmlRequest");
    xmlRequestElem.addTextNode(xmlRequest.toXml().replaceAll(">\\s*<", "><"));
    soapMessage.saveChanges();
    return soapMessage;
  }

  /**
   * Sign the provided xml command and xml request objects with the customer specific key and return the base64
   * representation of the signature.
   * 
   * @param cmd
   *          the xml command to sign
   * @param req
   *          the xml request to sign
   * @param customer
   *          the customer whose key is used
   * @return the base64 encoded signature
   * @throws SignatureException
   *           if the data can't be signed
   */
  private String signData(final XmlCommand cmd, final XmlRequest req, Customer customer) throws SignatureException
  {
    this.logger.debug("signMachineData()");
    StringWriter buffer = null;
    byte[] customerKey = null;
    try
    {
      customerKey = this.config.generateCustomerSpecificKey(customer.getCustomerId());
      // don't include the SIGNATURE element which doesn't have a value yet
      final String toBeSigned = (cmd.sigString() + req.sigString()).replaceAll(">\\s*<", "><");
      // The text is signed as UTF-16LE bytes with no byte-order mark.
      final byte[] sigBytes = SignatureTools.signData("smc_sgn",
                                                      StringUtils.getBytesUtf16Le(toBeSigned),
                                                      customer,
                                                      customerKey);
      return Base64.encodeBase64String(sigBytes);
    }
    catch (final Exception e)
    {
      throw new SignatureException("could not sign machine data", e);
    }
    finally
    {
      // The customer key is zeroed on every path, including when signing fails.
      if (customerKey != null)
      {
        Arrays.fill(customerKey, (byte)0);
      }
      IOUtils.closeQuietly(buffer);
    }
  }
}
