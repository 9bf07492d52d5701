package com.dalvavio.mobilecontrol.server.adminui.template;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import java.util.List;

import javax.faces.model.SelectItem;

/**
 * Interface for allowed customer assignments
 */
public interface CustomerAssignmentInterface {

    /**
     * Get List containing assigned Customers of implementation
     */
    List<String> getSelectedCustomerIds();

    /**
     * Replaces the IDs of the customers assigned to the implementing object;
     * getSelectedCustomerIds returns this list.
     */
    void setSelectedCustomerIds(List<String> selectedCustomerIds);

    /**
     * Get List containing accessible assignable Customers Implementation.
     *
     * @return List of {@code SelectItem}s
     */
    List<SelectItem> getSelectableCustomers();

    /**
     * Supplies the customer choices offered to the user, each as a SelectItem.
     */
    void setSelectableCustomers(List<SelectItem> selectableCustomers);

    /**
     * Adds each of the given customers that is selected or assigned automatically to the assigned
     * customers of the object.
     */
    default void addAssignedCustomers(List<Long> automaticallyAssignedCustomerIds, ManagedObject managedObject,
            List<Customer> customers) {
        for (Customer customer : customers) {
            if (getSelectedCustomerIds().contains(String.valueOf(customer.getCustomerId()))
                    || automaticallyAssignedCustomerIds.contains(customer.getCustomerId())) {
                managedObject.getAssignedCustomers().add(customer);
            }
        }
    }

}
