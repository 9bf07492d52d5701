package com.dalvavio.mobilecontrol.server.tools.applevpp.request;

/**
 * This class is used as a baseclass for Request classes.
 *
 */
public abstract class  Request {
  
  /**
   * Protected so subclass constructors can set it. There is no setter, so it stays null otherwise.
   */
  protected String sToken;
  
  /**
   * @return authentication token.
   */
  public String getsToken(){
    return sToken;
  }
}
