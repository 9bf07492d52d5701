/*
 * Declares how an APNSKeystoreTools is obtained from a customer plus the key and IV that decrypt
 * its keystore password.
 */
package com.dalvavio.mobilecontrol.server.tools.x509;

import com.dalvavio.mobilecontrol.server.customer.Customer;

public interface APNSKeystoreToolsFactoryInterface {

    public abstract APNSKeystoreTools produce(Customer customer,
                                              byte[] customerKey, byte[] initVector) throws Exception;

}
