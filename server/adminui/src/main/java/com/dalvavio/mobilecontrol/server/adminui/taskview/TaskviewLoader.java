package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.dalvavio.mobilecontrol.server.adminui.lazyloading.AbstractLazyLoadingModel;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.LazyTransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.MultiFilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SingleFilterDTO;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 *
 * Lazy Loading listener for Transitions
 *
 *
 */
@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class TaskviewLoader extends AbstractLazyLoadingModel<Transition, Transition> {

	private static final long serialVersionUID = 9066227423484099566L;

	static final String STATUS_PARAM = "status";

	/**
	 * reference of lazy loading database access for transitions
	 */
	@Inject
	private LazyTransitionDAO dao;

	/**
	 * helper class providing shared filter methods
	 */
	@Inject
	private TaskViewLoaderHelper helper;

	/**
	 * flag whether task view list is visible
	 */
	private boolean taskView;

	/**
	 * transitions scheduled before this date are filtered out when they are in a state of
	 * {@link TransitionDAO#STATES_FOR_ARCHIVE} <br>
	 * can be <code>null</code>
	 */
	private Date maxAgeOfFinishedTransitions;

	/**
	 * pk reference of device list <br>
	 * only used when {@link #taskView} is false
	 */
	private Long deviceId;

	@Override
	public LazyTransitionDAO getDao() {
		return dao;
	}

	/**
	 * fills a list of {@link FilterDTO} objects with predefined criterias set by the UI or set modification by this
	 * loader implementation
	 *
	 * additionals: when not the task view is requested {@link Transition_#device} is filtered to
	 * {@link #deviceId}, or the table results are set empty when {@link #deviceId} is <code>null</code>; in the task
	 * view finished transitions older than {@link #maxAgeOfFinishedTransitions} are filtered out
	 *
	 * @see AbstractLazyLoadingModel#getFilters(CriteriaBuilder, Root, CriteriaQuery, Map)
	 */
	@Override
	protected List<FilterDTO> getFilters(CriteriaBuilder cb, Root<Transition> root, CriteriaQuery<?> q, Map<String, Object> primeFacesFilters) {
		List<FilterDTO> filters = new ArrayList<FilterDTO>();

		helper.addDeviceNameFilter(cb, root, primeFacesFilters, filters, taskView);

		helper.addTransitionTypeFilter(cb, root, primeFacesFilters, filters);

		helper.addStatusFilter(cb, root, primeFacesFilters, filters);

		helper.addScheduledDateFilter(cb, root, primeFacesFilters, filters);

		// Device page: rows are limited to the one device, bound as a query parameter.
		if (!taskView && deviceId != null) {
			ParameterExpression<Long> param = cb.parameter(Long.class);
			Predicate pred = cb.equal(root.get(Transition_.device).get(Device_.deviceId), param);
			filters.add(new SingleFilterDTO(deviceId, param, pred, false));
		} else if (!taskView && deviceId == null) {
			// Only the row count is zeroed here. No device predicate is added to the returned
			// filters.
			super.setRowCount(0);
		} else if (taskView && maxAgeOfFinishedTransitions != null) {
			// Task view: a row stays when it was scheduled on or after the cutoff, or when its
			// status is not an archive state. For example, with a cutoff three days back, an
			// archived-state transition scheduled five days ago is hidden, while one in any other
			// state of the same age still shows.
			ParameterExpression<Date> paramMaxAge = cb.parameter(Date.class);
			Predicate predMaxAge = cb.greaterThanOrEqualTo(root.get(Transition_.scheduledDate), paramMaxAge);
			MultiFilterDTO.ParamValueDTO scheduledParamValue = new MultiFilterDTO.ParamValueDTO(paramMaxAge, maxAgeOfFinishedTransitions);

			ParameterExpression<List> paramNotStatus = cb.parameter(List.class);
			Predicate predNotStatus = cb.not(root.get(Transition_.status).in(paramNotStatus));
			MultiFilterDTO.ParamValueDTO stateParamValue = new MultiFilterDTO.ParamValueDTO(paramNotStatus, TransitionDAO.STATES_FOR_ARCHIVE);

			Predicate maxAgeOrNotStatus = cb.or(predMaxAge, predNotStatus);

			// Both parameter values travel with the single OR predicate as one filter, so they are
			// bound together when the query runs.
			filters.add(new MultiFilterDTO(Arrays.asList(new MultiFilterDTO.ParamValueDTO[] { scheduledParamValue,
					stateParamValue }), maxAgeOrNotStatus, false));
		}

		return filters;
	}

	public boolean isTaskView() {
		return taskView;
	}

	public void setTaskView(boolean taskView) {
		this.taskView = taskView;
	}

	public Date getMaxAgeOfFinishedTransitions() {
		return maxAgeOfFinishedTransitions;
	}

	public void setMaxAgeOfFinishedTransitions(Date maxAgeOfFinishedTransitions) {
		this.maxAgeOfFinishedTransitions = maxAgeOfFinishedTransitions;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * returns a list of exclusion criteria for the global filter
	 *
	 * @return the list of criteria which gets excluded in every global search
	 */
	@Override
	protected List<String> getGlobalFilterExclusions() {
		return TaskViewLoaderHelper.EXCLUSIONS;
	}

}
