/*
 * Supplies the archived-transition table with its query filters, global-filter exclusions and data
 * access object. Each getFilters call starts a new list and passes it through the helper's four
 * add methods, and each method can add a filter only when its key has a value in the PrimeFaces
 * filter map.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.dalvavio.mobilecontrol.server.adminui.lazyloading.AbstractLazyLoadingModel;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.AbstractLazyLoadingDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.LazyTransitionDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Lazy loading model for archived transitions.
 *
 */
@Dependent
public class TaskviewArchiveLoader extends AbstractLazyLoadingModel<Transition, Transition>
{
    private static final long serialVersionUID = 3037707245028023801L;

    @Inject
    private LazyTransitionDAO dao;

    @Inject
    private TaskViewLoaderHelper helper;

    @Override
    protected List<FilterDTO> getFilters( CriteriaBuilder cb, Root<Transition> root, CriteriaQuery<?> q,
        Map<String, Object> primeFacesFilters )
    {

        List<FilterDTO> filters = new ArrayList<>();

        // Passing true turns on the device-name LIKE match for the global filter text, so "abc"
        // becomes "%abc%".
        helper.addDeviceNameFilter( cb, root, primeFacesFilters, filters, true );

        helper.addTransitionTypeFilter( cb, root, primeFacesFilters, filters );

        helper.addStatusFilter( cb, root, primeFacesFilters, filters );

        // A chosen date adds two bounds in the system default zone: that day's start, inclusive,
        // and the next day's start, exclusive.
        helper.addScheduledDateFilter( cb, root, primeFacesFilters, filters );

        return filters;
    }

    @Override
    protected List<String> getGlobalFilterExclusions()
    {
        return TaskViewLoaderHelper.EXCLUSIONS;
    }

    @Override
    protected AbstractLazyLoadingDAO<Transition, Transition> getDao()
    {
        // The raw cast returns the injected transition DAO as the DAO type the base model expects.
        return (AbstractLazyLoadingDAO) dao;
    }
}
