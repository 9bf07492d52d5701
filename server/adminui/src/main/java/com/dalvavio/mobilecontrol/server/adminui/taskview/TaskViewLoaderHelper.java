package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.device.Device_;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.FilterDTO;
import com.dalvavio.mobilecontrol.server.commons.lazyloading.SingleFilterDTO;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition_;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Builds the Criteria API filters used by the task view loaders.
 *
 */
@Dependent
public class TaskViewLoaderHelper
{
    private static final Logger LOGGER = Logger.getLogger( TaskViewLoaderHelper.class );

    /**
     * These keys are looked up in the PrimeFaces filter map. TYPE_PARAM also serves as the
     * Transition attribute name in addTransitionTypeFilter, so renaming it changes both uses.
     */
    static final String STATUS_PARAM = "status";
    static final String TYPE_PARAM = "transitionType";
    static final String SCHEDULED_DATE_PARAM = "scheduledDate";

    /**
     * Attributes excluded from the global filter.
     */
    static final List<String> EXCLUSIONS = Arrays.asList( "executorNode", "updatedBy" );

    /**
     * Add device name filter.
     * 
     * @param cb
     *            criteria builder
     * @param root
     *            transition root
     * @param primeFacesFilters
     *            primefaces filters
     * @param filters
     *            all filters
     * @param taskView
     *            task view
     */
    public void addDeviceNameFilter( final CriteriaBuilder cb, final Root<Transition> root,
        final Map<String, Object> primeFacesFilters, final List<FilterDTO> filters, final boolean taskView )
    {
        // The filter is added only when taskView is true and the global filter text is neither
        // null nor empty; otherwise the list is left unchanged.
        String globalFilter = (String) primeFacesFilters.get( "globalFilter" );
        if ( StringUtils.isNotEmpty( globalFilter ) && taskView )
        {
            final ParameterExpression<String> param = cb.parameter( String.class );
            final Predicate pred = cb.like( root.get( Transition_.device ).get( Device_.name ), param );
            String value = (String) primeFacesFilters.get( "globalFilter" );
            // The text is wrapped in wildcards so it matches anywhere in the device name, e.g.
            // "abc" becomes "%abc%".
            filters.add( new SingleFilterDTO( "%" + value + "%", param, pred, true ) );
        }
    }

    /**
     * Add transition type filter.
     * 
     * @param cb
     *            criteria builder
     * @param root
     *            transition root
     * @param primeFacesFilters
     *            primefaces filters
     * @param filters
     *            all filters
     */
    public void addTransitionTypeFilter( final CriteriaBuilder cb, final Root<Transition> root,
        final Map<String, Object> primeFacesFilters, final List<FilterDTO> filters )
    {

        String typeParam = (String) primeFacesFilters.get( TYPE_PARAM );
        if ( typeParam != null )
        {
            final ParameterExpression<TransitionType> param = cb.parameter( TransitionType.class );
            // TYPE_PARAM is used here as the entity attribute name, not as a map key.
            final Predicate pred = cb.equal( root.get( TYPE_PARAM ), param );
            // valueOf throws IllegalArgumentException for text that is not an exact TransitionType
            // constant name, and it is not caught here.
            TransitionType value = TransitionType.valueOf( typeParam );
            filters.add( new SingleFilterDTO( value, param, pred, false ) );
        }
    }

    /**
     * Add status filter.
     * 
     * @param cb
     *            criteria builder
     * @param root
     *            transition root
     * @param primeFacesFilters
     *            primefaces filters
     * @param filters
     *            all filters
     */
    public void addStatusFilter( final CriteriaBuilder cb, final Root<Transition> root,
        final Map<String, Object> primeFacesFilters, final List<FilterDTO> filters )
    {

        String statusParam = (String) primeFacesFilters.get( STATUS_PARAM );
        if ( statusParam != null )
        {
            final ParameterExpression<List> param = cb.parameter( List.class );
            ObjectMapper objectMapper = new ObjectMapper();

            List<Integer> value = new ArrayList<>();
            try
            {
                // The status value is a JSON array of integers, e.g. "[1,3]" gives the list [1,
                // 3].
                value = objectMapper.reader().forType( new TypeReference<List<Integer>>()
                {
                } ).readValue( statusParam );
            }
            catch ( IOException e )
            {
                // Unparsable text is only logged, and value stays an empty list, so no status
                // filter is added.
                LOGGER.debug( e.getMessage() );
            }

            // This also covers a parse result of null, e.g. for the text "null".
            if ( CollectionUtils.isNotEmpty( value ) )
            {
                final Predicate pred = root.get( Transition_.status ).in( value );
                filters.add( new SingleFilterDTO( value, param, pred, false ) );
            }
        }
    }

    /**
     * Add scheduled date filter.
     * 
     * @param cb
     *            criteria builder
     * @param root
     *            transition root
     * @param primeFacesFilters
     *            primefaces filters
     * @param filters
     *            all filters
     */
    public void addScheduledDateFilter( final CriteriaBuilder cb, final Root<Transition> root,
        final Map<String, Object> primeFacesFilters, final List<FilterDTO> filters )
    {

        Date scheduledDateParam = (Date) primeFacesFilters.get( SCHEDULED_DATE_PARAM );
        if ( scheduledDateParam != null )
        {

            // The day is taken in the server's default time zone, so it depends on that zone
            // rather than the client's.
            LocalDate date = scheduledDateParam.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
            Date startOfDay = Date.from( date.atTime( 0, 0, 0 ).atZone( ZoneId.systemDefault() ).toInstant() );


            final ParameterExpression<Date> param = cb.parameter( Date.class );
            final Predicate pred = cb.greaterThanOrEqualTo( root.get( Transition_.scheduledDate ), param );
            // The start and end bounds are added as two separate filters, the start inclusive and
            // the end exclusive, so together they span the whole day.
            filters.add( new SingleFilterDTO( startOfDay, param, pred, false ) );

            Date endOfDay = Date.from( date.plusDays( 1 ).atStartOfDay( ZoneId.systemDefault() ).toInstant() );
            final ParameterExpression<Date> param2 = cb.parameter( Date.class );
            final Predicate pred2 = cb.lessThan( root.get( Transition_.scheduledDate ), param2 );
            filters.add( new SingleFilterDTO( endOfDay, param2, pred2, false ) );
        }
    }
}
