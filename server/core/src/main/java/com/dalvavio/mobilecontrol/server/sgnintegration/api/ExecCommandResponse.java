/*
 * Maps an ExecCommandResponse XML element onto this object with Simple XML. strict=false makes
 * unknown children ignored, and both mapped children are optional, so an absent one leaves its
 * field null. fromXml builds a new Persister on each call and turns any read failure into a
 * ParseException.
 */
package com.dalvavio.mobilecontrol.server.sgnintegration.api;

import com.dalvavio.mobilecontrol.server.exception.ParseException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "ExecCommandResponse", strict = false)
public class ExecCommandResponse
{
  public static final String NODE_NAME = "ExecCommandResponse";

  /**
   * Parsed as a Long, so a non-numeric err value makes the read fail.
   */
  @Element(name = "err", required = false)
  private Long errorCode;

  @Element(name = "ExecCommandResult", required = false)
  private String execCommandResult;

  public static ExecCommandResponse fromXml(String xml) throws ParseException
  {
    Serializer serializer = new Persister();
    try
    {
      return serializer.read(ExecCommandResponse.class, xml);
    }
    catch (Exception e)
    {
      throw new ParseException("could not read SGN ExecCommandResponse object from xml", e);
    }
  }

  /**
   * @return the errorCode
   */
  public Long getErrorCode()
  {
    return this.errorCode;
  }

  /**
   * @param errorCode
   *          the errorCode to set
   */
  public void setErrorCode(Long errorCode)
  {
    this.errorCode = errorCode;
  }

  /**
   * @return the execCommandResult
   */
  public String getExecCommandResult()
  {
    return this.execCommandResult;
  }

  /**
   * @param execCommandResult
   *          the execCommandResult to set
   */
  public void setExecCommandResult(String execCommandResult)
  {
    this.execCommandResult = execCommandResult;
  }

}
