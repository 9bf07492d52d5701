/*
 * Interface for profile objects that callers can fill in without knowing the concrete type: an MDM
 * file, a name, owning and assigned customers, a version, a description, a creator and keyed
 * properties.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import java.util.Set;

public interface IsProfile {

    MdmFile getMdmFile();

    void setMdmFile(MdmFile mdmFile);

    void setName(String name);

    String getName();

    void setCustomer(Customer customer);

    void setAssignedCustomers(Set<Customer> customers);

    void setVersion(String version);

    void setDescription(String s);

    void setInsertedBy(String insertedBy);

    void setProperty(String propKey, String annotation);
}
