/*
 * Carries the data for registering one VPP user: the sToken goes to the Request parent, and the
 * client user id string and email are kept here. Jackson builds it through the no-argument
 * constructor and skips unknown JSON properties.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.json.request;

import com.dalvavio.mobilecontrol.server.applevpp.json.request.Request;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

/**
 * Request data for registering a user
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterVppUserRequest extends Request
{
   private String clientUserIdStr;
   private String email;

   public RegisterVppUserRequest()
   {
      // jackson
   }

   /**
    * The other two Request constructor arguments are passed as null; only the sToken is set on the
    * parent.
    */
   public RegisterVppUserRequest(String sToken, String clientUserIdStr, String email)
   {
      super(sToken, null, null);
      this.clientUserIdStr = clientUserIdStr;
      this.email = email;
   }

   /**
    * The sToken is left out of the text, and the email passes through StringUtils before it is
    * appended.
    */
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();

      sb.append("Apple VPP RegisterVppUserRequest [");

      sb.append(", clientUserIdStr=" + this.clientUserIdStr);
      sb.append(", email=" + StringUtils.obfuscate(this.email));
      sb.append("]");

      return sb.toString();
   }

   public String getClientUserIdStr()
   {
      return this.clientUserIdStr;
   }

   public String getEmail()
   {
      return this.email;
   }
}
