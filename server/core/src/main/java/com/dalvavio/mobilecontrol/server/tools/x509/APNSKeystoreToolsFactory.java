/*
 * Serializable implementation of APNSKeystoreToolsFactoryInterface that builds an
 * APNSKeystoreTools from a customer's stored keystore, so callers depend on the interface instead
 * of the constructor.
 */
package com.dalvavio.mobilecontrol.server.tools.x509;

import com.dalvavio.mobilecontrol.server.customer.Customer;

import java.io.Serializable;

public class APNSKeystoreToolsFactory implements
        APNSKeystoreToolsFactoryInterface, Serializable {

    private static final long serialVersionUID = 7756343924361700025L;

    @Override
    public APNSKeystoreTools produce(Customer customer, byte[] customerKey,
                                     byte[] initVector) throws Exception {

        // Exceptions from decoding, decrypting or loading the keystore pass straight to the
        // caller.
        return new APNSKeystoreTools(customer, customerKey, initVector);
    }

}
