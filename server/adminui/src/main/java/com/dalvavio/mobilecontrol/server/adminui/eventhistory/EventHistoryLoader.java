/*
 * Builds the JPA criteria filters for a lazily loaded table of event history entries. getFilters
 * is given the query's builder, root and the table's filter map, and it collects FilterDTOs from
 * five helpers in turn. Each FilterDTO pairs a predicate with a parameter and the value to bind to
 * it later. Free-text global filtering adds device-name and user-name subqueries, and a reportedAt
 * date adds a whole-day range. The acknowledged and severity conditions come from state stored
 * earlier by setAdditionalFilters, so that call must happen before the query is built for its
 * values to apply.
 */
package com.dalvavio.mobilecontrol.server.adminui.eventhistory;

import com.dalvavio.mobilecontrol.server.adminui.lazyloading.AbstractLazyLoadingModel;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory_;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.AbstractLazyLoadingDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.LazyEventHistoryDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SingleFilterDTO;
import com.dalvavio.mobilecontrol.server.commons.user.User;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang3.StringUtils;

@Dependent
public class EventHistoryLoader extends AbstractLazyLoadingModel<EventHistory, EventHistory>
{
    private static final long serialVersionUID = -5713051818531666283L;

    @Inject
    private LazyEventHistoryDAO dao;

    /**
     * The acknowledged value to match. It is read only when acknowledgedFilterActive is true.
     */
    private boolean acknowledgedFilter;

    /**
     * setAdditionalFilters sets this from the same argument as acknowledgedFilter, so it is true
     * exactly when acknowledgedFilter is true.
     */
    private boolean acknowledgedFilterActive;

    private EventSeverity severityFilter;

    /**
     * True only when setAdditionalFilters received a non-null severity.
     */
    private boolean severityFilterActive;

    @Override
    protected AbstractLazyLoadingDAO<EventHistory, EventHistory> getDao()
    {
        return (AbstractLazyLoadingDAO<EventHistory, EventHistory>) dao;
    }

    @Override
    protected List<FilterDTO> getFilters(final CriteriaBuilder cb, final Root<EventHistory> root,
            final CriteriaQuery<?> q, final Map<String, Object> primeFacesFilters)
    {
        List<FilterDTO> filters = new ArrayList<>();

        // The device and user helpers both read the same global text, so one search term yields
        // two FilterDTOs, each built with true. The date, acknowledged and severity filters pass
        // false.
        addDeviceNameFilter(cb, root, q, primeFacesFilters, filters);
        addUserNameFilter(cb, root, q, primeFacesFilters, filters);
        addReportedAtFilter(cb, root, primeFacesFilters, filters);
        addAcknowledgedFilter(cb, root, primeFacesFilters, filters);
        addSeverityFilter(cb, root, primeFacesFilters, filters);

        return filters;
    }

    @Override
    public void addAutoJoin(Root<EventHistory> root)
    {
        // LEFT fetch joins keep entries that have no user or no device, and they load those
        // associations in the same query.
        root.fetch(EventHistory_.user, JoinType.LEFT);
        root.fetch(EventHistory_.device, JoinType.LEFT);
    }

    @Override
    protected List<String> getGlobalFilterExclusions()
    {
        return Arrays.asList("colDescription", "reportedAt", "eventHistoryId");
    }

    void addDeviceNameFilter(final CriteriaBuilder cb, final Root<EventHistory> root, final CriteriaQuery<?> q,
            final Map<String, Object> primeFacesFilters, List<FilterDTO> filters)
    {
        String globalFilter = (String) primeFacesFilters.get("globalFilter");
        if (StringUtils.isNotEmpty(globalFilter))
        {
            // The EXISTS subquery matches the entry's own device by identity and tests that
            // device's name with LIKE against the bound parameter. An entry without a device never
            // satisfies this predicate.
            ParameterExpression<String> param = cb.parameter(String.class);
            Subquery<EventHistory> subquery = q.subquery(EventHistory.class);
            Root<Device> subRoot = subquery.from(Device.class);
            subquery.select(subRoot.<EventHistory> get("deviceId"));
            subquery.where(cb.and(cb.like(subRoot.<String> get(Device_.name), param),
                cb.equal(subRoot, root.get(EventHistory_.device))));
            Predicate pred = cb.exists(subquery);

            String value = (String) primeFacesFilters.get("globalFilter");
            // The search text is wrapped in % for a substring match. Searching pix binds %pix%,
            // which matches any name containing pix.
            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));

        }
    }

    void addUserNameFilter(final CriteriaBuilder cb, final Root<EventHistory> root, final CriteriaQuery<?> q,
            final Map<String, Object> primeFacesFilters, List<FilterDTO> filters)
    {
        String globalFilter = (String) primeFacesFilters.get("globalFilter");
        if (StringUtils.isNotEmpty(globalFilter))
        {
            // Same shape as the device subquery, but it tests the linked user's displayName.
            ParameterExpression<String> param = cb.parameter(String.class);
            Subquery<EventHistory> subquery = q.subquery(EventHistory.class);
            Root<User> subRoot = subquery.from(User.class);
            subquery.select(subRoot.<EventHistory> get("userId"));
            subquery.where(cb.and(cb.like(subRoot.<String> get(User_.displayName), param),
                cb.equal(subRoot, root.get(EventHistory_.user))));
            Predicate pred = cb.exists(subquery);

            String value = (String) primeFacesFilters.get("globalFilter");
            filters.add(new SingleFilterDTO("%" + value + "%", param, pred, true));

        }
    }

    void addReportedAtFilter(final CriteriaBuilder cb, final Root<EventHistory> root,
            final Map<String, Object> primeFacesFilters, List<FilterDTO> filters)
    {
        Date reportedAtDateParam = (Date) primeFacesFilters.get("reportedAt");
        if (reportedAtDateParam != null)
        {
            // The chosen Date is reduced to its calendar day in the server's default zone, so its
            // time of day is dropped. A value at 14:30 local time selects that whole day.
            LocalDate date = reportedAtDateParam.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

            Date date00 = Date.from(date.atTime(0, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
            ParameterExpression<Long> param = cb.parameter(Long.class);
            // reportedAt is typed Long, so both bounds are bound as epoch milliseconds taken from
            // Date.getTime(). The lower bound is inclusive.
            Predicate pred = cb.greaterThanOrEqualTo(root.<Long> get(EventHistory_.reportedAt), param);
            filters.add(new SingleFilterDTO(Long.valueOf(date00.getTime()), param, pred, false));

            Date date59 = Date.from(date.atTime(23, 59, 59, 999000000).atZone(ZoneId.systemDefault()).toInstant());
            param = cb.parameter(Long.class);
            pred = cb.lessThanOrEqualTo(root.<Long> get(EventHistory_.reportedAt), param);
            // The upper bound is 23:59:59.999 of the same local day, inclusive.
            filters.add(new SingleFilterDTO(Long.valueOf(date59.getTime()), param, pred, false));
        }
    }

    void addAcknowledgedFilter(final CriteriaBuilder cb, final Root<EventHistory> root,
            final Map<String, Object> primeFacesFilters, List<FilterDTO> filters)
    {

        // When the filter is not active, the else branch still adds a filter that pins
        // acknowledged to false. As a result, passing true to setAdditionalFilters shows only
        // acknowledged entries, passing false shows only unacknowledged ones, and both are never
        // shown together.
        if (acknowledgedFilterActive)
        {
            ParameterExpression<Boolean> param = cb.parameter(Boolean.class);
            Predicate pred = cb.equal(root.get(EventHistory_.acknowledged), param);
            filters.add(new SingleFilterDTO(Boolean.valueOf(acknowledgedFilter), param, pred, false));
        }
        else
        {
            ParameterExpression<Boolean> param = cb.parameter(Boolean.class);
            Predicate pred = cb.equal(root.get(EventHistory_.acknowledged), param);
            filters.add(new SingleFilterDTO(Boolean.FALSE, param, pred, false));
        }

    }

    void addSeverityFilter(final CriteriaBuilder cb, final Root<EventHistory> root,
            final Map<String, Object> primeFacesFilters, List<FilterDTO> filters)
    {
        // Without an active severity no predicate is added, so entries of every severity remain.
        if (severityFilterActive)
        {
            ParameterExpression<EventSeverity> param = cb.parameter(EventSeverity.class);
            Predicate pred = cb.equal(root.get(EventHistory_.severity), param);
            filters.add(new SingleFilterDTO(severityFilter, param, pred, false));
        }
    }

    /**
     * Stores the extra conditions that addAcknowledgedFilter and addSeverityFilter read on the
     * next getFilters call. A null severity turns that filter off.
     */
    void setAdditionalFilters(boolean acknowledgedFilter, EventSeverity severityFilter)
    {
        acknowledgedFilterActive = acknowledgedFilter;
        severityFilterActive = severityFilter != null;
        this.acknowledgedFilter = acknowledgedFilter;
        this.severityFilter = severityFilter;
    }

    @Override
    public Class<EventHistory> getWrappedType()
    {
        return EventHistory.class;
    }
}
