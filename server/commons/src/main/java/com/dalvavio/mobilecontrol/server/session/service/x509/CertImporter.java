package com.dalvavio.mobilecontrol.server.session.service.x509;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads the certificate chain a TLS server presents and adds certificates to the SSL truststore of
 * a customer, so later connections of that customer trust the server.
 */
@Dependent
public class CertImporter implements Serializable {

    private static final long serialVersionUID = -4526633103412878402L;

    private static final int CONNECT_TIMEOUT_MS = 10000;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private CustomerService customerService;

    @Inject
    private SessionInformation sessionInformation;

    /** One certificate of a server's chain, the alias to store it under and whether it is trusted already. */
    public static class X509CertificateInfo implements Serializable {
        private static final long serialVersionUID = 3040958237461093127L;

        private final X509Certificate certificate;
        private final String alias;
        private final boolean trusted;

        public X509CertificateInfo(X509Certificate certificate, String alias, boolean trusted) {
            this.certificate = certificate;
            this.alias = alias;
            this.trusted = trusted;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public String getAlias() {
            return alias;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    /**
     * Connects to host:port (through the configured HTTP proxy if asked and active) and returns the
     * presented chain. A certificate counts as trusted if the truststore holds it; the alias is
     * host, port and position in the chain.
     */
    public X509CertificateInfo[] getCertDetails(String host, int port, KeyStore truststore, boolean useProxy)
            throws Exception {
        final List<X509Certificate> chain = new ArrayList<>();
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                throw new UnsupportedOperationException("client side only");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                // Only records the chain; whether it is trusted is decided against the truststore.
                chain.clear();
                for (X509Certificate cert : certs) {
                    chain.add(cert);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {recorder}, null);

        Proxy proxy = useProxy && Boolean.TRUE.equals(mdmSystemConfiguration.getCoreHttpProxyActive())
                ? mdmSystemConfiguration.getCoreHttpProxy() : Proxy.NO_PROXY;
        try (Socket plain = new Socket(proxy)) {
            plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true)) {
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                socket.startHandshake();
            }
        }

        X509CertificateInfo[] infos = new X509CertificateInfo[chain.size()];
        for (int i = 0; i < chain.size(); i++) {
            X509Certificate cert = chain.get(i);
            boolean trusted = truststore != null && truststore.getCertificateAlias(cert) != null;
            infos[i] = new X509CertificateInfo(cert, host + "-" + port + "-" + i, trusted);
        }
        return infos;
    }

    /** Adds the certificate to the customer's truststore and stores the customer. */
    public void addCertIntoCustomerTruststore(X509Certificate certificate, String alias, KeyStore truststore,
            Customer customer) throws Exception {
        truststore.setCertificateEntry(alias, certificate);
        String password = CustomerUtils.getSSLTrustStorePassword(customer, mdmSystemConfiguration);
        // Same rule as CustomerUtils.getSSLTrustStoreKeyStore: no password means "changeit".
        char[] storePassword = StringUtils.isNotEmpty(password) ? password.toCharArray() : "changeit".toCharArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        truststore.store(out, storePassword);
        CustomerUtils.setSslTruststore(customer, Base64.encodeBase64String(out.toByteArray()));
        customerService.save(customer);
    }

    /**
     * Trusts the certificates the server of the https URL presents that the customer's truststore
     * does not hold yet; they are stored under the given alias plus their position.
     */
    public void importCertificateIntoTruststore(String url, String alias, Customer customer) throws Exception {
        URL parsed = new URL(url);
        int port = parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
        KeyStore truststore = CustomerUtils.getSSLTrustStoreKeyStore(customer, mdmSystemConfiguration);
        for (X509CertificateInfo info : getCertDetails(parsed.getHost(), port, truststore, false)) {
            if (!info.isTrusted()) {
                addCertIntoCustomerTruststore(info.getCertificate(), alias + "-" + info.getAlias(), truststore, customer);
            }
        }
    }

    /** Adds the certificate to the server's SSL truststore and stores it in the system settings. */
    public void addCert(X509Certificate certificate, String alias, KeyStore truststore) throws Exception {
        storeTruststore(certificate, alias, truststore, "config.core.SSLTrustStore",
                mdmSystemConfiguration.getCoreSSLTrustStorePassword());
    }

    /** Adds the certificate to the truststore of the EAS connector and stores it in the system settings. */
    public void addEasCert(X509Certificate certificate, String alias, KeyStore truststore) throws Exception {
        storeTruststore(certificate, alias, truststore, "config.eas.sslTruststore",
                mdmSystemConfiguration.getEasSslTruststorePassword());
    }

    /** As {@link #importCertificateIntoTruststore(String, String, Customer)}, into the server's SSL truststore. */
    public void importCertificateIntoTruststore(String url, String alias) throws Exception {
        URL parsed = new URL(url);
        int port = parsed.getPort() != -1 ? parsed.getPort() : parsed.getDefaultPort();
        KeyStore truststore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
        for (X509CertificateInfo info : getCertDetails(parsed.getHost(), port, truststore, false)) {
            if (!info.isTrusted()) {
                addCert(info.getCertificate(), alias + "-" + info.getAlias(), truststore);
            }
        }
    }

    private void storeTruststore(X509Certificate certificate, String alias, KeyStore truststore, String paramKey,
            char[] password) throws Exception {
        truststore.setCertificateEntry(alias, certificate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        truststore.store(out, password);
        mdmSystemConfiguration.setConfiguration(paramKey, Base64.encodeBase64String(out.toByteArray()),
                sessionInformation.getLoggedInUserName());
    }
}
