/*
 * Builds and runs JPA criteria queries that page, filter and sort rows for lazily loaded tables,
 * limited to one customer. count and load each fill a fresh predicate list and a value map keyed
 * by ParameterExpression, in the same order: a customer-id equality, then an OR group for the
 * global search text, then the custom filters. load also adds ordering and paging. setParams then
 * binds only the map entries whose parameter ended up in the query. Subclasses supply their entity
 * class through getDaoType.
 */
package com.dalvavio.mobilecontrol.server.commons.lazyloading;

import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Parameter;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;

/**
 * Builds paged, filtered and sorted criteria queries for lazy tables. count and load build their
 * predicates the same way, so the total matches the rows that can be paged through. E is the
 * queried entity, X the row type a page is selected as (E itself unless the caller selects a
 * wrapper on the query).
 */
public abstract class AbstractLazyLoadingDAO<E extends Base & HasId, X> extends AbstractDAO<E> {

   private static final Logger LOGGER = Logger.getLogger(AbstractLazyLoadingDAO.class);

   /**
    * Key in primeFacesFilters that carries the global search text; buildGlobalFilters ignores
    * every other key of that map.
    */
   public static final String GLOBAL_FILTER = "globalFilter";

   public int count(Long customerId, Map<String, Object> primeFacesFilters, Class<E> type, CriteriaBuilder builder,
                    Root<E> root, CriteriaQuery<Long> q, List<FilterDTO> customFilters, List<String> exclusions) {
      List<Predicate> predicates = new ArrayList<>();
      // Keys are the ParameterExpression objects created while building predicates, values are
      // what setParams binds to them afterwards.
      Map<Object, Object> params = new HashMap<>();

      addCustomerIdCriteria(builder, root, predicates, params, customerId);

      buildGlobalFilters(primeFacesFilters, type, builder, root, customFilters, exclusions, predicates, params);

      handleCustomFilters(customFilters, predicates, params);

      q.select(builder.count(root));
      // where ANDs the list and replaces any restriction already on q; the list is never empty
      // because the customer predicate is always added first.
      q.where(predicates.toArray(new Predicate[predicates.size()]));

      TypedQuery<Long> tq = em.createQuery(q);

      setParams(params, q, tq);

      // The database count is narrowed with intValue, so a total above Integer.MAX_VALUE does not
      // fit into the returned int.
      return tq.getSingleResult().intValue();
   }


   /**
    * A selection already set on q (a wrapper constructor) is kept; otherwise the root is selected.
    * orderByAliases maps sort fields to the expressions they sort by instead of a path of root.
    */
   @SuppressWarnings("unchecked")
   public List<X> load(Long customerId, int first, int pageSize, final List<SortMetaDTO> multiSortMeta,
                       final Map<String, Object> primeFacesFilters, final Class<E> type, final CriteriaBuilder builder,
                       final Root<E> root, final CriteriaQuery<X> q, final List<FilterDTO> customFilters,
                       final List<String> exclusions, final Map<String, Expression<?>> orderByAliases) {
      List<Predicate> predicates = new ArrayList<>();
      Map<Object, Object> params = new HashMap<>();


      addCustomerIdCriteria(builder, root, predicates, params, customerId);
      buildGlobalFilters(primeFacesFilters, type, builder, root, customFilters, exclusions, predicates, params);

      handleCustomFilters(customFilters, predicates, params);

      // Only the row query gets an ordering, since it does not change a count.
      addSortOrder(multiSortMeta, builder, root, q, orderByAliases);

      // The double cast through Root<?> is needed because X is not known to be E at compile time;
      // selecting the root is only correct when X is E.
      if (q.getSelection() == null) {
         q.select((Root<X>) (Root<?>) root);
      }
      q.where(predicates.toArray(new Predicate[predicates.size()]));

      TypedQuery<X> tq = em.createQuery(q);

      setParams(params, q, tq);

      // first is a zero-based row offset and pageSize a row limit, so first 40 and pageSize 20
      // return rows 41 to 60 of the filtered, sorted result; JPA rejects negative values with
      // IllegalArgumentException.
      tq.setFirstResult(first);
      tq.setMaxResults(pageSize);

      return tq.getResultList();
   }

   void addCustomerIdCriteria(CriteriaBuilder builder, Root<E> root, List<Predicate> predicates,
                              Map<Object, Object> params, Long customerId) {
      // A new parameter is created on each call, so count and load each bind their own value.
      ParameterExpression<Long> p = builder.parameter(Long.class);
      // Requires E to have a customer association with a customerId attribute; get fails when the
      // query is built if that path does not exist.
      predicates.add(builder.equal(root.get("customer").get("customerId"), p));
      params.put(p, customerId);
   }

   void buildGlobalFilters(Map<String, Object> primeFacesFilters, Class<E> type,
                           CriteriaBuilder builder, Root<E> root,
                           List<FilterDTO> customFilters, List<String> exclusions, List<Predicate> predicates,
                           Map<Object, Object> params) {
      for (Map.Entry<String, Object> filterEntry : primeFacesFilters.entrySet()) {
         // global filter
         if (GLOBAL_FILTER.equals(filterEntry.getKey()) && StringUtils.isNotBlank((CharSequence) filterEntry.getValue())) {
            final List<Predicate> filterPredicates = new ArrayList<>();
            buildGlobalFilterPredicates(builder, root, params, (String) filterEntry.getValue(), filterPredicates, type,
                                        exclusions);

            // handling of custom filter - global flag
            filterPredicates.addAll(customFilters.stream().filter(f -> f.isGlobal())
                                                 .map(f -> f.getPredicate())
                                                 .collect(Collectors.toList()));
            // The group becomes one predicate that is ANDed with the rest, so a row must match at
            // least one attribute or global custom filter; an OR of no predicates is false in JPA,
            // so a global filter with nothing to match yields no rows.
            predicates.add(builder.or(filterPredicates.toArray(new Predicate[filterPredicates.size()])));
         }
      }
   }

   /**
    * Walks the static metamodel class (the entity name plus "_") and then its superclasses until
    * Object. Each String attribute gets LIKE %value%. A Long attribute gets equality only when
    * value parses as a Long. For example, "42" matches id 42 and any text containing "42".
    */
   void buildGlobalFilterPredicates(CriteriaBuilder builder, Root<E> root, Map<Object, Object> params,
                                    String value, List<Predicate> filterPredicates, Class<?> type,
                                    List<String> exclusions) {
      if (Object.class == type) {
         return;
      }

      String metaClassName = "";

      // Recursive calls already pass a metamodel class whose name ends in "_", so the suffix is
      // not added a second time.
      if (StringUtils.endsWith(type.getCanonicalName(), "_")) {
         metaClassName = type.getCanonicalName();
      } else {
         metaClassName = type.getCanonicalName() + "_";
      }

      Class<?> metaClazz;
      Field[] metaClazzFields;

      try {
         metaClazz = Class.forName(metaClassName);
         metaClazzFields = metaClazz.getDeclaredFields();
      } catch (ClassNotFoundException e) {
         // A missing metamodel class ends the walk at this level; predicates already collected for
         // subclasses stay in filterPredicates.
         LOGGER.error("Could not create meta class for entity " + type.getCanonicalName());
         LOGGER.debug(e);
         return;
      }

      for (Field metaField : metaClazzFields) {

         // Only fields declared exactly as SingularAttribute are used, so collection attributes
         // and SingularAttribute subtypes are skipped; exclusions are matched against the
         // metamodel field name.
         if (SingularAttribute.class.equals(metaField.getType()) && !exclusions.contains(metaField.getName())) {

            SingularAttribute<E, ?> attribute = getField(metaField);

            if (attribute != null) {
               Predicate pred = null;

               // For a value such as "1.5", isParsable is true but Long.valueOf throws, so Long
               // attributes are skipped while String attributes still match %1.5%; the parameter
               // is created either way but only bound and used when parsing succeeds.
               if (Long.class.equals(attribute.getJavaType())) {
                  ParameterExpression<Long> param = builder.parameter(Long.class);
                  pred = builder.equal(root.get(attribute), param);
                  if (NumberUtils.isParsable(value)) {
                     try {
                        params.put(param, Long.valueOf(value));
                        filterPredicates.add(pred);
                     } catch (NumberFormatException e) {
                        // not a Long value, so this attribute does not take part in the filter
                     }
                  }

               } else if (String.class.equals(attribute.getJavaType())) {
                  ParameterExpression<String> param = builder.parameter(String.class);
                  // % and _ inside value are not escaped, so they act as LIKE wildcards in the
                  // search text.
                  pred = builder.like(root.get(attribute).as(String.class), param);
                  params.put(param, "%" + value + "%");
                  filterPredicates.add(pred);
               }
            }
         }
      }

      // Continues with the superclass of the metamodel class, which covers attributes declared on
      // mapped superclasses; the walk ends at Object or at the first missing metamodel class.
      buildGlobalFilterPredicates(builder, root, params, value, filterPredicates, metaClazz.getSuperclass(),
                                  exclusions);
   }

   void handleCustomFilters(List<FilterDTO> customFilters, List<Predicate> predicates,
                            Map<Object, Object> params) {
      // Values of every custom filter are put into params whether or not its predicate is used,
      // which is why setParams skips parameters the query does not contain.
      for (FilterDTO filter : customFilters) {
         // A filter that is neither SingleFilterDTO nor MultiFilterDTO adds its predicate but no
         // values.
         if (filter instanceof SingleFilterDTO) {
            SingleFilterDTO singleFilterDTO = (SingleFilterDTO) filter;
            params.put(singleFilterDTO.getParam(), singleFilterDTO.getValue());
         } else if (filter instanceof MultiFilterDTO) {
            MultiFilterDTO multiFilter = (MultiFilterDTO) filter;

            for (MultiFilterDTO.ParamValueDTO param : multiFilter.getParams()) {
               params.put(param.getParam(), param.getValue());
            }
         }

         // Global filters are left out here; their predicates were added to the OR group only if a
         // global search text was present.
         if (!filter.isGlobal()) {
            predicates.add(filter.getPredicate());
         }
      }
   }

   void addSortOrder(final List<SortMetaDTO> multiSortMeta, final CriteriaBuilder builder,
                     final Root<E> root, final CriteriaQuery<X> q, final Map<String, Expression<?>> orderByAliases) {
      // A null list leaves q unordered; orderByAliases must be non-null whenever a list is given,
      // since containsKey is called on it.
      if (multiSortMeta != null) {
         List<Order> orderBy = new ArrayList<>();


         for (SortMetaDTO sortMeta : multiSortMeta) {

            Order order;
            // An alias entry takes precedence over the field path, so a sort field can map to a
            // computed or joined expression that is no attribute path of root.
            Expression<?> path = orderByAliases.containsKey(sortMeta.getSortField())
                                 ? orderByAliases.get(sortMeta.getSortField()) : buildSortPath(root, sortMeta);

            // Any order other than ASCENDING, including null, sorts descending.
            if (SortMetaDTO.SmcSortOrder.ASCENDING.equals(sortMeta.getSortOrder())) {
               order = builder.asc(path);
            } else {
               order = builder.desc(path);
            }

            orderBy.add(order);
         }

         // orderBy replaces any ordering already on q, so an empty sort list is not applied and q
         // keeps whatever order it had.
         if (!orderBy.isEmpty()) {
            q.orderBy(orderBy);
         }
      }

   }

   Path<Object> buildSortPath(final Root<E> root, final SortMetaDTO sortMeta) {
      if (!sortMeta.getSortField().contains(".")) {
         return root.get(sortMeta.getSortField());
      }

      Path<Object> deepPath = null;
      // Each dot-separated name is navigated from the previous path, so "customer.name" becomes
      // root.get("customer").get("name").
      String[] pathArray = sortMeta.getSortField().split("\\.");
      deepPath = root.get(pathArray[0]);
      for (int i = 1; i < pathArray.length; i++) {
         deepPath = deepPath.get(pathArray[i]);
      }

      return deepPath;
   }

   /**
    * Only String, Long, Integer, Boolean, Enum, Date and Collection (for IN) values are bound. Values
    * of other types, including null, are skipped, and so are parameters that q does not use.
    */
   void setParams(Map<Object, Object> params, CriteriaQuery<?> q, TypedQuery<?> tq) {
      // JPA rejects binding a parameter that is not part of the query, which would happen for
      // global custom filter values when no global search text was given.
      final Set<ParameterExpression<?>> used = q.getParameters();
      for (Map.Entry<Object, Object> param : params.entrySet()) {

         if (!used.contains(param.getKey())) {
            continue;
         } else if (param.getValue() instanceof String) {
            ((TypedQuery<String>) tq).setParameter((Parameter<String>) param.getKey(),
                                                   (String) param.getValue());
         } else if (param.getValue() instanceof Long) {
            ((TypedQuery<Long>) tq).setParameter((Parameter<Long>) param.getKey(),
                                                 (Long) param.getValue());
         } else if (param.getValue() instanceof Integer) {
            ((TypedQuery<Integer>) tq).setParameter((Parameter<Integer>) param.getKey(),
                                                    (Integer) param.getValue());
         } else if (param.getValue() instanceof Enum) {
            ((TypedQuery<Enum>) tq).setParameter((Parameter<Enum>) param.getKey(),
                                                 (Enum) param.getValue());
         } else if (param.getValue() instanceof Date) {
            ((TypedQuery<Date>) tq).setParameter((Parameter<Date>) param.getKey(),
                                                 (Date) param.getValue());
         } else if (param.getValue() instanceof Boolean) {
            ((TypedQuery<Boolean>) tq).setParameter((Parameter<Boolean>) param.getKey(),
                                                    (Boolean) param.getValue());
         } else if (param.getValue() instanceof Collection) {
            // The raw Collection binding serves IN clauses; the element type is not checked here.
            tq.setParameter((Parameter<Collection>) param.getKey(), (Collection) param.getValue());
         }
      }
   }

   @SuppressWarnings("unchecked")
   SingularAttribute<E, ?> getField(Field metaField) {
      SingularAttribute<E, ?> attribute = null;

      try {
         // Metamodel fields are static, so they are read with a null instance; a failed read
         // leaves null and the caller skips the field.
         attribute = (SingularAttribute<E, ?>) metaField.get(null);
      } catch (IllegalArgumentException | IllegalAccessException e) {
         LOGGER.debug("Could not get field ", e);
      }

      return attribute;
   }

   public CriteriaBuilder getCriteriaBuilder() {
      // Callers take the builder from here to create the root and query they then pass to count or
      // load.
      return em.getCriteriaBuilder();
   }

   @Override
   protected Class<E> getType() {
      // AbstractDAO gets the entity class from the subclass hook below.
      return getDaoType();
   }

   public abstract Class<E> getDaoType();
}
