package com.dalvavio.mobilecontrol.server.adminui.lazyloading;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.AbstractLazyLoadingDAO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * An instance of this class is a wrapper of a
 * {@link AbstractLazyLoadingDAO} for use with the PrimeFaces DataModel
 * components. Both the components and the DataModel itself access this model
 * for the displayed data.
 * 
 *
 * @param <T>
 *            Entity type, the root of the queries
 * @param <X>
 *            Row type: the entity itself, or a wrapper that {@link #addConctructor} selects
 */
public abstract class AbstractLazyLoadingModel<T extends Base & HasId, X extends HasId> extends LazyDataModel<X> {

    private static final long serialVersionUID = 282878589817346983L;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private UserBean userBean;

    private List<X> cache;

    @PostConstruct
    public void init() {
        // The per-user "items per page" setting must be a decimal integer string. Anything else
        // throws NumberFormatException while the bean is being constructed.
        final int pageSize = Integer.parseInt(userBean.getTableItemsPerPage());
        setPageSize(pageSize);
    }

    public List<X> load(int first, int pageSize, List<SortMeta> multiSortMeta, Map<String, Object> filters) {

        List<com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO> multiSortMetaDtos = new ArrayList<>();
        // A null sort list leaves the DTO list empty, so the page is loaded unsorted.
        if (multiSortMeta != null) {
            // valueOf needs an SmcSortOrder constant with the same name as every PrimeFaces
            // SortOrder value. Otherwise it throws IllegalArgumentException.
            multiSortMetaDtos = multiSortMeta.stream().map(s -> new com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO(s.getSortField(), com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO.SmcSortOrder.valueOf(s.getSortOrder().name())))
                    .collect(Collectors.toList());
        }

        return loadPaginated(first, pageSize, filters, multiSortMetaDtos);
    }

    public List<X> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters) {
        List<com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO> multiSortMetaDtos = new ArrayList<>();
        // A null sortOrder means no sorting, and sortField is then ignored.
        if (sortOrder != null) {
            multiSortMetaDtos = Arrays.asList(new com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO(sortField, com.dalvavio.mobilecontrol.server.commons.lazyloading.SortMetaDTO.SmcSortOrder.valueOf(sortOrder.toString())));
        }
        return loadPaginated(first, pageSize, filters, multiSortMetaDtos);
    }

    protected List<X> loadPaginated(int first, int pageSize, Map<String, Object> filters, List<SortMetaDTO> multiSortMetaDtos) {

        // The row count is refreshed before every page load, so the paginator reflects the current
        // filters.
        setRowCount(filters);

        final CriteriaBuilder cb = getDao().getCriteriaBuilder();
        final CriteriaQuery<X> q = cb.createQuery(getWrappedType());
        final Root<T> root = q.from(getDao().getDaoType());
        // Fetch joins go on the page query only: the count query selects no entity to fetch into.
        addAutoJoin(root);
        final Map<String, Expression<?>> orderByAliases = addConctructor(cb, q, root);
        // getFilters is called once per query because its predicates are built on that query's own
        // root. The count query gets a separate set.
        List<FilterDTO> customFilters = getFilters(cb, root, q, filters);

        // Both the page and the count are restricted to the current session's customer id.
        cache = getDao().load(sessionInformation.getCurrentCustomerId(), first, pageSize, multiSortMetaDtos, filters, getDao().getDaoType(), cb, root, q, customFilters, getGlobalFilterExclusions(), orderByAliases);

        return cache;
    }

    private void setRowCount(Map<String, Object> filters) {

        final CriteriaBuilder cb = getDao().getCriteriaBuilder();
        final CriteriaQuery<Long> q = cb.createQuery(Long.class);
        final Root<T> root = q.from(getDao().getDaoType());
        List<FilterDTO> customFilters = getFilters(cb, root, q, filters);

        setRowCount(getDao().count(sessionInformation.getCurrentCustomerId(), filters, getDao().getDaoType(), cb, root, q, customFilters, getGlobalFilterExclusions()));
    }

    @Override
    public X getRowData(String rowKey) {

        if (cache != null) {
            // A row matches only when getId yields a Long equal to the parsed key. A non-numeric
            // rowKey throws NumberFormatException, and a row outside the cached page returns null.
            final Optional<X> result = cache.stream().filter(o -> this.getRowKey(o).equals(Long.valueOf(rowKey))).findFirst();
            if (result.isPresent()) {
                return result.get();
            }
        }
        return null;
    }

    @Override
    public Object getRowKey(X object) {
        return object.getId();
    }

    protected abstract AbstractLazyLoadingDAO<T, X> getDao();

    /**
     * q is the query that root belongs to (the page or the count query), for subqueries.
     */
    protected abstract List<FilterDTO> getFilters(CriteriaBuilder cb, Root<T> root, CriteriaQuery<?> q, Map<String, Object> filters);

    protected abstract List<String> getGlobalFilterExclusions();

    /**
     * The row type. Unless a subclass selects a wrapper, the rows are the entities themselves.
     */
    @SuppressWarnings("unchecked")
    public Class<X> getWrappedType() {
        return (Class<X>) (Class<?>) getDao().getDaoType();
    }

    /**
     * Sets the selection of the page query and returns the sort expressions by sort field name for
     * columns that are no attribute of T. By default nothing is selected here, so the root is.
     */
    protected Map<String, Expression<?>> addConctructor(CriteriaBuilder cb, CriteriaQuery<X> q, Root<T> root) {
        return Collections.emptyMap();
    }

    /**
     * Adds fetch joins to the root of the page query. None by default.
     */
    public void addAutoJoin(Root<T> root) {
    }

    protected boolean isGlobalFilterActive(Map<String, Object> filters) {
        return StringUtils.isNotBlank(getGlobalFilterValue(filters));
    }

    protected String getGlobalFilterValue(Map<String, Object> filters) {
        return (String) filters.get(AbstractLazyLoadingDAO.GLOBAL_FILTER);
    }

    /**
     * Replaces the page used by getRowData without running a query.
     */
    public void setCache(List<X> cache) {
        this.cache = cache;
    }
}
