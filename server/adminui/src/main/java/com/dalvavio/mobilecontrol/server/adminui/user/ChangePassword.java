/*
 * Backs the two change-password forms for the logged-in user: a modal that sets a new password
 * without asking for the old one, and a settings tab that first verifies the current password.
 * Both paths run validate() for the confirmation and login-name checks, then load the user by the
 * session's user id. They check complexity against the customer loaded in refreshPolicies() and
 * the user's stored previous passwords, then hash with PBKDF2, record the change time, reset the
 * failed-login count, append the hash to the history and save. The three boolean flags are the
 * shared state that reports which check failed. refreshPolicies() runs at construction and must
 * have loaded customer before a change, since the complexity check receives it.
 */
package com.dalvavio.mobilecontrol.server.adminui.user;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserUtils;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * View scoped, so the entered passwords, the flags and the loaded customer live as long as the
 * page view and survive its ajax requests.
 */
@Named("changePassword")
@ViewScoped
public class ChangePassword implements Serializable
{
  private static final long serialVersionUID = -2299476053325374679L;

  @Inject
  private Logger logger;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private CustomerService customerService;

  @Inject
  private MdmUserService mdmUserService;

  // current password
  private String password;

  // new and confirmed password
  private String passwordNew;
  /**
   * Compared with passwordNew in validate(). Only the settings-tab path clears it (and password)
   * after a successful save; the modal path clears only passwordNew.
   */
  private String passwordConfirm;

  // password policies
  private Integer pwdPolicyMinLength;
  /**
   * The policy fields are parsed from the customer's pwdpolicy.* properties by refreshPolicies().
   * They keep their previous values, null on the first call, when the customer lookup fails,
   * because that method returns before parsing.
   */
  private Integer pwdPolicyMinLowerCase;
  private Integer pwdPolicyMinUpperCase;
  private Integer pwdPolicyMinDigits;
  private Integer pwdPolicyMinSymbols;
  private Integer pwdPolicyHistoryLength;

  // flags for password changes
  private boolean changePasswordEqualLoginName = false;
  /**
   * Each run of validate() resets all three flags to false and sets at most one of them. Only when
   * it passes can the complexity check set changePasswordNotMatchingPolicies, so at most one flag
   * is true at a time.
   */
  private boolean changePasswordNotMatchingPolicies = false;
  private boolean changePasswordDontMatch = false;

  // object to load pwd policies from
  private Customer customer;

  @PostConstruct
  public void init()
  {
    logger.debug("init()");

    // Loads the customer and its policy values once per view; both change handlers depend on the
    // customer field this sets.
    refreshPolicies();
  }

  @PreDestroy
  public void destroy()
  {
    // Calls destroy() on both injected services when the bean is disposed with its view.
    customerService.destroy();
    mdmUserService.destroy();
  }

  /**
   * refresh the password policies
   */
  public void refreshPolicies()
  {
    try
    {
      // On either failure below the method returns early, leaving customer and the policy fields
      // unchanged.
      customer = customerService.get( sessionInformation.getCustomerId() );
    }
    catch( ObjectNotFoundException e )
    {
      logger.error( "could not find customer with id " + sessionInformation.getCustomerId(), e );
      Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                           FacesMessage.SEVERITY_ERROR );
      return;
    }
    catch( PersistenceOperationException e )
    {
      logger.error( "could not find customer with id " +
                    sessionInformation.getCustomerId() +
                    " - database error", e );
      Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
                                           FacesMessage.SEVERITY_ERROR );
      return;
    }

    pwdPolicyMinLength = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.minLength" ) );
    pwdPolicyMinLowerCase = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.minLowerCase" ) );
    pwdPolicyMinUpperCase = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.minUpperCase" ) );
    pwdPolicyMinDigits = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.minDigits" ) );
    pwdPolicyMinSymbols = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.minSymbols" ) );
    pwdPolicyHistoryLength = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.historyLength" ) );
  }

  /**
   * triggered when user clicks the save button in the change password modal
   */
  public void onPasswordChange()
  {
    logger.debug( "onPasswordChange" );

    // The confirmation and login-name checks run before any database access, so a mismatch costs
    // no user lookup.
    if( validate() )
    {
      MdmUser user = null;

      try
      {
        user = mdmUserService.get( sessionInformation.getUserId() );
      }
      catch( ObjectNotFoundException onf )
      {
        logger.error( "user is deleted " + user, onf );
        Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                             FacesMessage.SEVERITY_ERROR );
        // A missing user ends the session: the page navigates to the index and the session is
        // invalidated, so the user must log in again.
        Utilities.navigateToPage( "/content/index.xhtml" );
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        return;
      }

      // check password complexity
      try
      {
        // Passes the user's stored previous passwords along with the customer, so the check has
        // the history as well as the policies; both change paths pass true as the last argument.
        String previousPasswords = user.getPropertyValue( "pwd_previous_passwords" );
        UserPasswordUtils.checkPasswordComplexity( passwordNew, customer, previousPasswords, true );
      }
      catch( PasswordTooWeakException e )
      {
        // Nothing is saved and no faces message is added; this flag is the only signal of a policy
        // failure.
        changePasswordNotMatchingPolicies = true;
        return;
      }

      // save new password
      logger.info( "password changed, setting new value" );

      // password no longer needs to be changed
      sessionInformation.setNeedsPasswordChange( false );
      // The needs-change marker is cleared in both the session and the user entity before the
      // save. If the save then fails, the session flag stays false while the stored property keeps
      // its old value.
      user.setProperty( "pwd_needs_change", "0" );

      // The flags are cleared again here so that a rerendered form shows no stale error once the
      // checks have passed.
      changePasswordNotMatchingPolicies = false;
      changePasswordEqualLoginName = false;
      changePasswordDontMatch = false;

      try
      {
        // The new password is stored only as a PBKDF2 hash. The same hash is appended to the
        // history through MdmUserUtils, so later complexity checks see it.
        String hash = UserPasswordUtils.hashPasswordPBKDF2( passwordNew );
        user.setPassword( hash );
        // Stored as the decimal string of the milliseconds since the epoch returned by
        // Date.getTime().
        user.setProperty( "pwd_last_change",
                          String.valueOf( new Date().getTime() ) );
        user.setProperty( "pwd_failed_login_count", "0" );
        MdmUserUtils.addPreviousPassword( user, hash );

        mdmUserService.save( user );
        // The new password is dropped from the bean only after a successful save; on any failure
        // the entered values stay in the form.
        passwordNew = null;
        Utilities.addGlobalMessageToContext( "general_modifications_saved",
                                             "general_modifications_saved",
                                             FacesMessage.SEVERITY_INFO );
      }
      catch( ConcurrentModificationException cme )
      {
        // reload user
        logger.warn( "could not save user \"" + user + "\"", cme );

        try
        {
          // After a concurrent modification the user is reloaded, but the password change is not
          // retried; the user sees could_not_save and must submit again.
          user = mdmUserService.get( user.getUserId() );
        }
        catch( ObjectNotFoundException ex )
        {
          logger.error( "user is deleted " + user, ex );
          Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                               FacesMessage.SEVERITY_ERROR );
          Utilities.navigateToPage( "/content/index.xhtml" );
          FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
          return;
        }

        Utilities.addGlobalMessageToContext( "could_not_save", "could_not_save",
                                             FacesMessage.SEVERITY_ERROR );
        logger.warn( "could not save user " + user );
      }
      catch( Exception e )
      {
        // Any other failure, including one from hashing or the history update, ends here with a
        // generic error message.
        logger.error( "could not save user", e );
        Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
                                             FacesMessage.SEVERITY_ERROR );
      }
    }
  }

  /**
   * Returns false for LDAP admins and for MTA accounts that are not working in the MTA account,
   * and true otherwise; the result depends only on the session information, not on the argument.
   */
  public boolean checkUpdateChangePwdTab( boolean methodCallByUi )
  {
    if( sessionInformation.isLdapAdmin() ||
        ( sessionInformation.isMtaAccount() &&
          !sessionInformation.isMtaWorkingInMtaAccount() ) )
    {
      // skip because this user is an ldap admin
      // or is in an mta account without working in it

      return false;
    }

    return true;
  }

  /**
   * triggered when user clicks the save button in the change password tab on the general settings
   * page
   */
  public void onPasswordChangeFromSettings()
  {
    logger.debug( "onChangePasswordFromSettings()" );

    // check access rights
    if( !checkUpdateChangePwdTab( false ) )
    {
      // Disallowed users get no message and no flag change; the handler does nothing.
      return;
    }

    if( validate() )
    {
      MdmUser user = null;

      try
      {
        user = mdmUserService.get( sessionInformation.getUserId() );
      }
      catch( ObjectNotFoundException onf )
      {
        logger.error( "user is deleted " + user, onf );
        Utilities.addGlobalMessageToContext( "could_not_find", "could_not_find",
                                             FacesMessage.SEVERITY_ERROR );
        Utilities.navigateToPage( "/content/index.xhtml" );
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        return;
      }

      // verify old password
      if( !UserPasswordUtils.verifyPasswordPBKDF2( password, user.getPassword() ) )
      {
        // display error message at the old password field
        Utilities.addErrorToComponent( "generalSettingsForm:generalTabView:settingsGeneralChangePwdOldPwd",
                                       "userData_invalidPW",
                                       "userData_invalidPW",
                                       FacesMessage.SEVERITY_ERROR );
        // A wrong current password is reported on the old-password field only, and the flags stay
        // as validate() left them, all false.
        return;
      }

      // check new password complexity
      try
      {
        String previousPasswords = user.getPropertyValue( "pwd_previous_passwords" );
        UserPasswordUtils.checkPasswordComplexity( passwordNew, customer, previousPasswords, true );
      }
      catch( PasswordTooWeakException e )
      {
        changePasswordNotMatchingPolicies = true;
        return;
      }

      // save new password
      logger.info( "password changed, setting new value" );

      // password no longer needs to be changed
      sessionInformation.setNeedsPasswordChange( false );
      user.setProperty( "pwd_needs_change", "0" );

      changePasswordNotMatchingPolicies = false;
      changePasswordEqualLoginName = false;
      changePasswordDontMatch = false;

      try
      {
        String hash = UserPasswordUtils.hashPasswordPBKDF2( passwordNew );
        user.setPassword( hash );
        user.setProperty( "pwd_last_change",
                          String.valueOf( new Date().getTime() ) );
        user.setProperty( "pwd_failed_login_count", "0" );
        MdmUserUtils.addPreviousPassword( user, hash );

        mdmUserService.save( user );
        // Unlike the modal path, all three entered passwords are cleared after saving, so the
        // settings tab does not keep them.
        passwordNew = null;
        passwordConfirm = null;
        password = null;
        Utilities.addGlobalMessageToContext( "general_modifications_saved",
                                             "general_modifications_saved",
                                             FacesMessage.SEVERITY_INFO );
      }
      catch( Exception e )
      {
        // A ConcurrentModificationException is not handled separately on this path; it falls into
        // this generic error branch.
        logger.error( "could not save user", e );
        Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
                                             FacesMessage.SEVERITY_ERROR );
      }
    }
  }

  /**
   * validate the input of passes used in both dialogs
   *
   * @return true if validation passed - otherwise false
   */
  protected boolean validate()
  {
    // All flags are reset first, so an earlier failure does not linger when this attempt fails for
    // another reason or passes.
    changePasswordNotMatchingPolicies = false;
    changePasswordDontMatch = false;
    changePasswordEqualLoginName = false;

    // The checks run in order, confirmation mismatch first; the first failure sets its flag and
    // returns false. Example: new "Abc1!" with confirm "abc1!" sets changePasswordDontMatch,
    // because equals is case-sensitive.
    if( !passwordNew.equals( passwordConfirm ) )
    {
      changePasswordDontMatch = true;
      return false;
    }

    // This is an exact, case-sensitive comparison: a new password "admin" for user name "Admin"
    // passes here and is left to the complexity check.
    if( passwordNew.equals( sessionInformation.getUserName() ) )
    {
      changePasswordEqualLoginName = true;
      return false;
    }

    return true;
  }

  /*
  * getters and setters
  */

  public Integer getPwdPolicyMinLength()
  {
    return pwdPolicyMinLength;
  }

  public void setPwdPolicyMinLength( Integer pwdPolicyMinLength )
  {
    this.pwdPolicyMinLength = pwdPolicyMinLength;
  }

  public Integer getPwdPolicyMinLowerCase()
  {
    return pwdPolicyMinLowerCase;
  }

  public void setPwdPolicyMinLowerCase( Integer pwdPolicyMinLowerCase )
  {
    this.pwdPolicyMinLowerCase = pwdPolicyMinLowerCase;
  }

  public Integer getPwdPolicyMinUpperCase()
  {
    return pwdPolicyMinUpperCase;
  }

  public void setPwdPolicyMinUpperCase( Integer pwdPolicyMinUpperCase )
  {
    this.pwdPolicyMinUpperCase = pwdPolicyMinUpperCase;
  }

  public Integer getPwdPolicyMinDigits()
  {
    return pwdPolicyMinDigits;
  }

  public void setPwdPolicyMinDigits( Integer pwdPolicyMinDigits )
  {
    this.pwdPolicyMinDigits = pwdPolicyMinDigits;
  }

  public Integer getPwdPolicyMinSymbols()
  {
    return pwdPolicyMinSymbols;
  }

  public void setPwdPolicyMinSymbols( Integer pwdPolicyMinSymbols )
  {
    this.pwdPolicyMinSymbols = pwdPolicyMinSymbols;
  }

  public Integer getPwdPolicyHistoryLength()
  {
    return pwdPolicyHistoryLength;
  }

  public void setPwdPolicyHistoryLength( Integer pwdPolicyHistoryLength )
  {
    this.pwdPolicyHistoryLength = pwdPolicyHistoryLength;
  }

  public String getPasswordNew()
  {
    return passwordNew;
  }

  public void setPasswordNew( String passwordNew )
  {
    this.passwordNew = passwordNew;
  }

  public String getPasswordConfirm()
  {
    return passwordConfirm;
  }

  public void setPasswordConfirm( String passwordConfirm )
  {
    this.passwordConfirm = passwordConfirm;
  }

  public boolean isChangePasswordEqualLoginName()
  {
    return changePasswordEqualLoginName;
  }

  public void setChangePasswordEqualLoginName( boolean changePasswordEqualLoginName )
  {
    this.changePasswordEqualLoginName = changePasswordEqualLoginName;
  }

  public boolean isChangePasswordNotMatchingPolicies()
  {
    return changePasswordNotMatchingPolicies;
  }

  /**
   * Whatever these flag setters set, validate() overwrites all three flags on the next change
   * attempt.
   */
  public void setChangePasswordNotMatchingPolicies( boolean changePasswordNotMatchingPolicies )
  {
    this.changePasswordNotMatchingPolicies = changePasswordNotMatchingPolicies;
  }

  public boolean isChangePasswordDontMatch()
  {
    return changePasswordDontMatch;
  }

  public void setChangePasswordDontMatch( boolean changePasswordDontMatch )
  {
    this.changePasswordDontMatch = changePasswordDontMatch;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * Holds the current password, which only onPasswordChangeFromSettings() verifies; the modal path
   * never reads it.
   */
  public void setPassword( String password )
  {
    this.password = password;
  }

}
