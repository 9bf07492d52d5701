/*
 * CDI facade for internal users that adds the current session's customer id or user name to each
 * call. Changes and mail go to InternalUserGateway, and searches go to InternalUserList. saveUsers
 * is the only composed operation: it saves a batch and then, if asked, starts the welcome mails.
 * destroy ends the stateful gateway together with this bean.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.MailerException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;

/**
 * Service for basic CRUD operations on Internal Users
 */
@Dependent
@Default
@InternalUserServiceQualifier
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class InternalUserService implements Serializable {

    private static final long serialVersionUID = -4023769089097054889L;

    @Inject
    private SessionInformation sessionInformation;

    // With @EJB, this service instance gets its own stateful gateway, which destroy removes.
    @EJB
    private InternalUserGateway sspUserGateway;

    @EJB
    private InternalUserList sspUserList;

    public InternalUserService() {
    }

    public List<InternalUser> list() {
        return sspUserList.list(sessionInformation.getCustomerId());
    }

    public List<InternalUser> list(final String loginName, final String firstName,
                                   final String lastName, final String email) {
        return sspUserList.list(sessionInformation.getCustomerId(), loginName, firstName, lastName, email);
    }

    public void delete(final InternalUser internalUser) {
        sspUserGateway.delete(internalUser, sessionInformation.getUserName());
    }

    public void save(final InternalUser internalUser) {
        sspUserGateway.save(internalUser, sessionInformation.getUserName());
    }

    // The batch is saved first because that step puts the reset tokens the mails need on the
    // users. The mail call is asynchronous, so this method returns before any mail is sent, and
    // mail errors do not reach the caller. Every user in the list is mailed, including users that
    // already had an id, which the save step skipped and gave no token.
    public void saveUsers(final List<InternalUser> sspUsersToImport, final boolean sendWelcomeMail) throws MailerException, IOException, MessagingException {
        sspUserGateway.saveUsers(sspUsersToImport, sessionInformation.getUserName(), sendWelcomeMail);
        if (sendWelcomeMail) {
            sspUserGateway.sendWelcomeMailForUsers(sspUsersToImport);
        }
    }

    // The new user is only built in memory and tied to the session's current customer; it is
    // stored only through save.
    public InternalUser create() {
        InternalUser user = new InternalUser();
        user.setCustomer(sessionInformation.getCurrentCustomer());
        return user;
    }

    public InternalUser get(final Long id) {
        return sspUserGateway.find(id, sessionInformation.getCustomerId());
    }

    public InternalUser getByLoginname(final String loginname) {
        return sspUserGateway.getInternalUserByLoginname(sessionInformation.getCustomerId(), loginname);
    }

    // Unlike the other methods, the customer comes from the caller's argument rather than the
    // session.
    public boolean sendResetPasswordMailForUserAndCustomerName(String customerName, String user) {
        return sspUserGateway.sendResetPasswordMailForUserAndCustomerName(customerName, user);
    }

    // The gateway's destroy is its @Remove method, so the stateful gateway ends when this
    // dependent bean is destroyed.
    @PreDestroy
    public void destroy() {
        sspUserGateway.destroy();
    }
}
