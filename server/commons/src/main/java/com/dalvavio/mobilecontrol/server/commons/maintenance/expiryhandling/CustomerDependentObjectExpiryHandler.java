package com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reports expiry dates of items that belong to objects of a customer (e.g. the certificates of its
 * devices or profiles) and handles each of them once per configured number of days left. A handler
 * overrides one of the two getExpirationInfos forms.
 *
 * @param <E> the type of the objects
 */
public interface CustomerDependentObjectExpiryHandler<E> extends ExpiryHandler {

    List<E> getSignificantObjects(Customer customer);

    default Set<ExpirationInfo> getExpirationInfos(E object, Customer customer) {
        return getExpirationInfos(object);
    }

    default Set<ExpirationInfo> getExpirationInfos(E object) {
        throw new UnsupportedOperationException(getClass().getName() + " reports expiration infos per customer only");
    }

    void handleExpiration(E object, ExpirationInfo expirationInfo, long daysLeft);

    /**
     * One expiring item: its expiry date and its name. Stored as JSON in object properties.
     */
    class ExpirationInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Date date;

        private String name;

        public ExpirationInfo() {
            // JSON
        }

        public ExpirationInfo(Date date, String name) {
            this.date = date;
            this.name = name;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ExpirationInfo)) {
                return false;
            }
            ExpirationInfo other = (ExpirationInfo) obj;
            return Objects.equals(date, other.date) && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(date, name);
        }
    }
}
