/*
 * Gives session-scoped access to transition records by forwarding each call to TransitionDAO and
 * adding context read from the injected SessionInformation at call time. Reads and lists pass the
 * current customer id. Deletions pass the logged-in user name. The count and task-bundle lookups
 * pass their arguments through with no session value. Every call runs through the class-level
 * interceptors.
 */
package com.dalvavio.mobilecontrol.server.session.service.transition;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.taskbundle.TaskBundleTransitionTask;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class TransitionService implements Serializable {

    private static final long serialVersionUID = 3939411170951499237L;

    // The session is read on each call and never cached, so results follow whichever customer the
    // session holds at that moment.
    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private TransitionDAO transitionDAO;

    // The lookup is limited to the current session's customer through the DAO's owner check.
    public Transition get(final Long transitionId, Object... collectionsToFetch) {
        return transitionDAO.getByIdWithOwnerCheck(transitionId, sessionInformation.getCurrentCustomerId(),
                collectionsToFetch);
    }

    public void delete(final Transition transition) {
        // No customer id is passed here, only the logged-in user name.
        transitionDAO.delete(transition, sessionInformation.getLoggedInUserName());
    }

    public void deleteTransitions(final List<Long> idsOfTransitionsToDelete) {
        transitionDAO.deleteTransitions(idsOfTransitionsToDelete, sessionInformation.getLoggedInUserName());
    }

    public List<Transition> list() {
        return transitionDAO.list(sessionInformation.getCurrentCustomerId());
    }

    // Uses the same customer scoping as list(), narrowed to transitions created before the given
    // date.
    public List<Transition> list(final Date createdBefore) {
        return transitionDAO.list(createdBefore, sessionInformation.getCurrentCustomerId());
    }

    // The overload is chosen by the argument's static type: a Date selects the date filter and a
    // Long selects the device filter. A bare null argument therefore needs a cast to pick one of
    // them.
    public List<Transition> list(final Long deviceId) {
        return transitionDAO.list(deviceId, sessionInformation.getCurrentCustomerId());
    }

    public List<Transition> listByDeviceIdWithProperties(Long deviceId) {
        return transitionDAO.listByDeviceIdWithTransitionProperties(deviceId, sessionInformation.getCurrentCustomerId());
    }

    // No session value is added here, so the count depends only on the given device and status
    // codes.
    public Integer countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(Device device, List<Integer> status) {
        return transitionDAO.countTransitionsByDeviceAndStatusWhichAreNotPartOfATaskbundle(device, status);
    }

    // Like the count above, this lookup passes only the transition id and adds no customer id from
    // the session.
    public List<TaskBundleTransitionTask> listTaskBundleTransitionTasksByTransitionId(Long transitionId) {
        return transitionDAO.listTaskBundleTransitionTasksByTransitionId(transitionId);
    }
}
