/*
 * Builds the DataRoot request document that nests KeyRequest, then Requestor/USER/ADGUID and
 * CERT/P7. toXml serializes the whole DataRoot, while sigString returns only the KeyRequest
 * element, so the DataRoot wrapper is not part of the signed text. Requestor, User and Cert have
 * no @Root, so their element names come from the @Element annotations on the enclosing fields.
 */
package com.dalvavio.mobilecontrol.server.sgnintegration.api;

import java.io.StringWriter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "DataRoot", strict = false)
public class XmlRequest
{
  @Element(name = "KeyRequest", required = true)
  private KeyRequest keyRequest;

  /**
   * certP7 is stored unchanged as the P7 text. SafeGuardApiClient passes the Base64 of the
   * certificate's encoded bytes.
   */
  public XmlRequest(String userGuid, String certP7)
  {
    this.keyRequest = new KeyRequest(userGuid, certP7);
  }

  /*
   * Returns the KeyRequest element as xml, which is the signed part of the request.
   */
  public String sigString() throws Exception
  {
    return this.keyRequest.toXml();
  }

  public String toXml() throws Exception
  {
    StringWriter sw = new StringWriter();
    try
    {
      Serializer s = new Persister();
      s.write(this, sw);
    }
    catch (Exception e)
    {
      throw new Exception("could not write SGN xml request object to xml", e);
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

  @Root(name = "KeyRequest", strict = false)
  static class KeyRequest
  {
    @Element(name = "Requestor", required = true)
    private Requestor requestor;

    @Element(name = "CERT", required = true)
    private Cert cert;

    KeyRequest(String userGuid, String certP7)
    {
      this.requestor = new Requestor(userGuid);
      this.cert = new Cert(certP7);
    }

    public String toXml() throws Exception
    {
      StringWriter sw = new StringWriter();
      try
      {
        Serializer s = new Persister();
        // Writes only this element and its children. The result is the text that
        // SafeGuardApiClient appends to the command's signed text.
        s.write(this, sw);
      }
      catch (Exception e)
      {
        throw new Exception("could not write SGN xml request object to xml", e);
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
  }

  static class Requestor
  {
    @Element(name = "USER", required = true)
    User user;

    Requestor(String userGuid)
    {
      this.user = new User(userGuid);
    }
  }

  static class User
  {
    @Element(name = "ADGUID", required = true)
    String activeDirectoryGuid;

    User(String userGuid)
    {
      this.activeDirectoryGuid = userGuid;
    }
  }

  static class Cert
  {
    /**
     * Required, so a null certificate string makes serialization fail.
     */
    @Element(name = "P7", required = true)
    String p7;

    Cert(String p7Data)
    {
      this.p7 = p7Data;
    }
  }
}
