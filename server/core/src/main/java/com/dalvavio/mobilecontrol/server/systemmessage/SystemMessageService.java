/*
 * Forwards system message operations to two helpers. Single-message lookup, saving, deleting and
 * syncing go to a gateway, which receives the current session user name with every write. Queries
 * go to a list component. The "currently visible" queries pass a Date taken at call time, while
 * the 24-hour queries leave the time range to the list component. Being dependent-scoped, each
 * instance lives as long as the bean it is injected into.
 */
package com.dalvavio.mobilecontrol.server.systemmessage;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class SystemMessageService implements Serializable {
    private static final long serialVersionUID = -620244183493199906L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private SystemMessageGateway systemMessageGateway;

    @Inject
    private SystemMessageList systemMessageList;

    public SystemMessage get(Long id) {
        return systemMessageGateway.find(id);
    }

    public List<SystemMessage> listAllSortedByStartDate() {
        return systemMessageList.listAllSortedByStartDate();
    }

    public List<SystemMessage> listCurrentlyVisibleForUsersSortedByStartDate() {
        return systemMessageList.listVisibleForUsersForDateSortedByStartDate(new Date());
    }

    public List<SystemMessage> listCurrentlyVisibleForAdminsSortedByStartDate() {
        return systemMessageList.listVisibleForAdminsForDateSortedByStartDate(new Date());
    }

    public List<SystemMessage> listVisibleForUsersForNext24HoursSortedByStartDate() {
        return systemMessageList.listVisibleForUsersForNext24HoursSortedByStartDate();
    }

    public List<SystemMessage> listVisibleForAdminsForNext24HoursSortedByStartDate() {
        return systemMessageList.listVisibleForAdminsForNext24HoursSortedByStartDate();
    }

    // Returns a new instance without involving the gateway; it is stored only through a later save
    // or sync.
    public SystemMessage create() {
        return new SystemMessage();
    }

    public void delete(SystemMessage systemMessage) throws OperationFailedException {
          systemMessageGateway.delete(systemMessage, sessionInformation.getUserName());
    }

    public void save(SystemMessage systemMessage) {
        systemMessageGateway.save(systemMessage, sessionInformation.getUserName());
    }

    public void save(List<SystemMessage> systemMessages) {
        systemMessageGateway.save(systemMessages, sessionInformation.getUserName());
    }

    // Sends the messages to keep and the ids to remove to the gateway in a single call, together
    // with the session user name.
    public void syncSystemMessages(List<SystemMessage> systemMessages, List<Long> systemMessageIdsToRemove) throws OperationFailedException {
        systemMessageGateway.syncSystemMessages(systemMessages, systemMessageIdsToRemove, sessionInformation.getUserName());
    }

    // Runs when the owning bean is destroyed, because of the dependent scope, and passes that
    // shutdown on to the gateway.
    @PreDestroy
    public void destroy() {
        systemMessageGateway.destroy();
    }
}
