package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.User_;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.Customer_;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.logging.Logger;

/**
 * This stateless session bean resolves active sync ids. ActiveSyncIdResolver is
 * responsible for querying the database for matching devices.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ActiveSyncIdResolver implements Serializable {

    private static final long serialVersionUID = -6683928410205129805L;

    static final String SELECT_ALL_DEVICES_WITH_MATCHING_PROP =
            "SELECT this.device FROM DeviceProperty this WHERE this.id.propertyKey=:param1 AND this.value=:param2";

    // param3 binds the whole customer id list to the IN clause.
    static final String SELECT_ALL_DEVICES_WITH_MATCHING_PROP_FOR_CUSTOMER = "SELECT this.device FROM DeviceProperty this WHERE this.id.propertyKey=:param1 AND this.value=:param2 AND this.device.deviceGroup.customer.customerId in :param3";

    @Inject
    Logger logger;

    @PersistenceContext
    EntityManager em;

    @Inject
    MdmSystemConfiguration config;

    /**
     * The same for a resolve request of a remote EAS proxy: its ActiveSync id, user name and
     * traveler flag.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void resovleActiveSyncId( ReapRequestJson request, List<Long> customerIds, String easActiveSyncUsernameProperty ) {
        resovleActiveSyncId( request.getActiveSyncId(), request.getUsername(), request.isSupportTraveler(), customerIds,
                easActiveSyncUsernameProperty );
    }

    // Tries to find exactly one device for an ActiveSync id and stores the id on it as the
    // "ActiveSync ID" property. MANDATORY means a call without an active transaction fails, so the
    // property change is made within the caller's transaction.
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void resovleActiveSyncId( String activeSyncId, String propertyValue,
            boolean travelerSupport, List<Long> customerIds, String easActiveSyncUsernameProperty ) {

        logger.debug("resovleActiveSyncId()");

        List<Device> matchingDevices = null;
        // check if a custom ActiveSync property is defined
        if ( easActiveSyncUsernameProperty != null
                && !easActiveSyncUsernameProperty.isEmpty()
                && !"sAMAccountName".equals( easActiveSyncUsernameProperty )) {

            // A missing property name or sAMAccountName falls back to the display name search
            // below. Any other name is used as a device property key that must hold propertyValue.
            matchingDevices = searchMatchingDevices( customerIds, easActiveSyncUsernameProperty, propertyValue );
        } else {

            // search for matching devices which are assigned to a
            // user with the given display name
            matchingDevices = searchDeviceByMatchingUser( propertyValue, customerIds );
        }

        // This is tried only when the first search found nothing. The prefix check ignores case,
        // but the id is cut from the original string. For example, "android_g_ab12" loses its
        // first 7 characters to "_g_ab12" and then all underscores, giving "gab12".
        if ( matchingDevices.isEmpty() && travelerSupport && activeSyncId.toLowerCase().startsWith( "android" )) {

            // we got a Novell Traveler ActiveSync client which is using
            // android_g_xxxxxxxxxxxx
            // as as active sync id. We will search the matching device by the
            // android device id
            String tmpId = activeSyncId.substring( 7 ).replace("_", "");
            matchingDevices = searchMatchingDevices( customerIds, "Android_Id", tmpId );

            if ( matchingDevices.isEmpty() ) {
                // fall back to searching by the IMEI
                matchingDevices = searchMatchingDevices( customerIds, "IMEI", tmpId );
            }
        }

        // Zero or several matches only log and leave every device unchanged. Only a unique match
        // is assigned.
        if ( matchingDevices.isEmpty() ) {
            logger.info("failed to resolve active sync id \"" + activeSyncId
                    + "\", could not find a matching device");
        } else if ( matchingDevices.size() > 1 ) {
            logger.info("failed to resolve active sync id \"" + activeSyncId
                    + "\", found " + matchingDevices.size() + " matching devices, but should be exactly one");
        } else {
            // found a single matching device
            Device matchingDevice = matchingDevices.get( 0 );
            logger.info("found one matching device for active sync id \""
                    + activeSyncId + "\", device is \"" + matchingDevice + "\"");
            // assign active sync id as property to the device
            matchingDevice.setProperty( "ActiveSync ID", activeSyncId, DevicePropertyType.device );
        }
    }

    /**
     * search for all devices which are assigned to a user with the given
     * display name. Devices where an active sync id has already been assigned
     * are filtered out
     * 
     * @param userName
     *            name of the user
     * @param customerIds
     *            list of customer ids
     * @return a list of devices which are assigned to the given display name
     */
    List<Device> searchDeviceByMatchingUser( String userName,
            List<Long> customerIds ) {

        logger.debug("searchDeviceByMatchingUser()");

        List<Device> devices = new ArrayList<Device>();

        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaQuery<User> criteriaQuery = criteriaBuilder
                .createQuery( User.class );
        Root<User> root = criteriaQuery.from( User.class );

        // The user is matched by display name, not by login name, although the parameter and the
        // log below say username.
        List<Predicate> predicates = new ArrayList<Predicate>();
        // add matching display name
        predicates.add( criteriaBuilder.equal( root.get( User_.displayName ),
                userName ) );

        // add matching customer id
        if ( !customerIds.contains( Customer.MTA_CUSTOMER_ID ) ) {
            // When the MTA customer id is in the list, no customer filter is added, and users of
            // all customers match.
            predicates.add( criteriaBuilder.and( root.get( User_.customer ).get( Customer_.customerId ).in( customerIds ) ) );
        }

        criteriaQuery.select( root ).where(
                predicates.toArray( new Predicate[predicates.size()] ) );

        TypedQuery<User> tq = em.createQuery( criteriaQuery );
        List<User> users = tq.getResultList();
        // Several users can share one display name, and each of their unassigned devices is
        // collected. The caller then treats the result as ambiguous.
        for ( User user : users ) {
            if ( user.getDevices() != null ) {
                for ( Device device : user.getDevices() ) {

                    String activeSyncId = device.getPropertyValue( "ActiveSync ID" );
                    if ( activeSyncId == null || activeSyncId.isEmpty() ) {
                        // only add devices where no active sync id has been
                        // assigned yet
                        devices.add( device );
                    }
                }
            }
        }

        logger.info("found " + users.size()
                + " user with username \"" + userName + "\"");

        return devices;
    }

    /**
     * This method searches for matching devices based on the given customer ids
     * and the given property key/value pair.
     * 
     * @param customerIds
     *            A list of customer ids to which the devices must be in. This
     *            list must not be null.
     * @param propertyName
     *            The name of the property which should contain the given value.
     *            This parameter must not be null and must not be empty
     * @param propertyValue
     *            The value of the property. This parameter must not be null and
     *            must not be empty.
     * @return All devices in the list of customer ids which have a matching
     *         property key/value pair. Devices where an ActiveSync ID has been
     *         assigned already are filtered out. An empty list is returned if
     *         no matching device is found.
     */
    List<Device> searchMatchingDevices( List<Long> customerIds, String propertyName, String propertyValue ) {

        logger.debug("searchMatchingDevices()");
        List<Device> devices = new ArrayList<Device>();
        TypedQuery<Device> tq = null;
        // The MTA customer id anywhere in the list drops the customer restriction from the query.
        if ( customerIds.contains( Customer.MTA_CUSTOMER_ID ) ) {
            tq = em.createQuery( SELECT_ALL_DEVICES_WITH_MATCHING_PROP,
                    Device.class );
            tq.setParameter( "param1", propertyName );
            tq.setParameter( "param2", propertyValue );
        }
        else {
            tq = em.createQuery( SELECT_ALL_DEVICES_WITH_MATCHING_PROP_FOR_CUSTOMER, Device.class );
            tq.setParameter( "param1", propertyName );
            tq.setParameter( "param2", propertyValue );
            tq.setParameter( "param3", customerIds );
        }

        List<Device> resultDevices = tq.getResultList();

        for ( Device device : resultDevices ) {

            // Devices that already have an ActiveSync id are dropped after the query, so a device
            // keeps its first id and is never a candidate again.
            String activeSyncId = device.getPropertyValue( "ActiveSync ID" );
            if ( activeSyncId == null || activeSyncId.isEmpty() ) {
                devices.add( device );
            }
        }

        return devices;
    }

}
