package com.dalvavio.mobilecontrol.server.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket factory the JNDI LDAP provider uses for ldaps connections (it is named by class and obtained through
 * getDefault()): TLS with the server's key store as client identity and the server's trust store for the directory's
 * certificate.
 */
public class LdapSSLSocketFactory extends SocketFactory
{
  private static volatile SocketFactory sslSocketFactory;

  /**
   * Sets the key material for the following ldaps connections; a null key store means no client certificate, a null
   * trust store the JVM's default trust.
   */
  public static synchronized void setSslKeyStores( KeyStore keyStore, String keyStorePassword, KeyStore trustStore )
  {
    try
    {
      KeyManagerFactory kmf = null;
      if( keyStore != null )
      {
        kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( keyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray() );
      }
      TrustManagerFactory tmf = null;
      if( trustStore != null )
      {
        tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        tmf.init( trustStore );
      }
      SSLContext context = SSLContext.getInstance( "TLS" );
      context.init( kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null );
      sslSocketFactory = context.getSocketFactory();
    }
    catch( GeneralSecurityException e )
    {
      throw new IllegalStateException( "could not initialize the ldaps socket factory", e );
    }
  }

  public static SocketFactory getDefault()
  {
    return new LdapSSLSocketFactory();
  }

  private static SocketFactory delegate()
  {
    SocketFactory factory = sslSocketFactory;
    return factory != null ? factory : javax.net.ssl.SSLSocketFactory.getDefault();
  }

  @Override
  public Socket createSocket() throws IOException
  {
    return delegate().createSocket();
  }

  @Override
  public Socket createSocket( String host, int port ) throws IOException
  {
    return delegate().createSocket( host, port );
  }

  @Override
  public Socket createSocket( String host, int port, InetAddress localHost, int localPort ) throws IOException
  {
    return delegate().createSocket( host, port, localHost, localPort );
  }

  @Override
  public Socket createSocket( InetAddress host, int port ) throws IOException
  {
    return delegate().createSocket( host, port );
  }

  @Override
  public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws IOException
  {
    return delegate().createSocket( address, port, localAddress, localPort );
  }
}
