/*
 * Models the TransRef command element for a user key request. The constructor fixes Cmd and
 * SessionID and stores the given Machine. sigString builds the signed text, which is Cmd,
 * SessionID and the serialized MACHINE without SIGNATURE. In SafeGuardApiClient the signature of
 * that text is stored with setSignature, and only then does toXml write the whole element,
 * SIGNATURE included.
 */
package com.dalvavio.mobilecontrol.server.sgnintegration.api;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "TransRef", strict = false)
public class XmlCommand
{
  private static final String CMD_KEY_REQUEST_USER_WITH_CERT = "KeyRequestUserWithCert";
  private static final String NO_SESSION_ID = "0";

  @Element(name = "Cmd", required = true)
  private String cmd;

  @Element(name = "SessionID", required = true)
  private String sessionId;

  @Element(name = "MACHINE", required = true)
  private Machine machine;

  @Element(name = "SIGNATURE", required = true)
  private String signature;

  public XmlCommand(Machine machine)
  {
    this.machine = machine;
    this.sessionId = NO_SESSION_ID;
    this.cmd = CMD_KEY_REQUEST_USER_WITH_CERT;
  }

  /*
   * Builds the signed part of the command: the Cmd, SessionID and MACHINE elements,
   * without the SIGNATURE element.
   */
  public String sigString() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    // Cmd and SessionID are written by hand with no escaping, which works only because both hold
    // the fixed values set in the constructor.
    sb.append("<Cmd>");
    sb.append(this.cmd);
    sb.append("</Cmd>");
    sb.append("<SessionID>");
    sb.append(this.sessionId);
    sb.append("</SessionID>");
    StringWriter sw = new StringWriter();
    try
    {
      Serializer s = new Persister();
      // Only MACHINE goes through the serializer. The caller removes whitespace between tags
      // before signing, so indentation here does not affect the signed text.
      s.write(this.machine, sw);
    }
    catch (Exception e)
    {
      throw new Exception("could not write SGN xml command object to xml", e);
    }
    finally
    {
      try
      {
        // Closing a StringWriter has no effect, and its content stays readable afterwards.
        sw.close();
      }
      catch (Exception e)
      {
        // can't happen
      }
    }
    sb.append(sw.toString());
    return sb.toString();
  }

  public String toXml() throws Exception
  {
    StringWriter sw = new StringWriter();
    try
    {
      Serializer s = new Persister();
      // Serializes the whole object as TransRef, so signature has to be set first, because
      // SIGNATURE is declared required.
      s.write(this, sw);
    }
    catch (Exception e)
    {
      throw new Exception("could not write SGN xml command object to xml", e);
    }
    finally
    {
      try
      {
        sw.close();
      }
      catch (Exception e)
      {
        // can't happen
      }
    }
    return sw.toString();
  }

  @Root(name = "MACHINE", strict = false)
  public static class Machine
  {
    @Element(name = "Name", required = true)
    String name;

    /**
     * Kept as an opaque string. SafeGuardApiClient passes the current time formatted as an ISO
     * instant.
     */
    @Element(name = "TIMESTAMP", required = true)
    String timeStamp;

    /**
     * No-argument constructor that Simple XML needs to create Machine when reading.
     */
    @SuppressWarnings("unused") // used by simpleframework-xml
    Machine()
    {
      // default constructor
    }

    public Machine(String name, String timeStamp)
    {
      this.name = name;
      this.timeStamp = timeStamp;
    }
  }

  public void setSignature(String signature)
  {
    this.signature = signature;
  }

}
