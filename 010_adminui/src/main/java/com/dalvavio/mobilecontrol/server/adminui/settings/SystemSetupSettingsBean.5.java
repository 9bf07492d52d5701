package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertImporter;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;

@Named("systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable
{
	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	@Inject
	private MdmSystemConfigurationService configService;

	@Inject
	private CertImporter certImporter;

	@Inject
	private HttpConnectionFactory httpConnectionFactory;

	// Airplay settings
	private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;

	// REAP/EAS settings
	private String internalEasUrl;
	private boolean internalEasSsl;
	private boolean internalEasUrlValid;
	private List<CertInfo> reapCertificates;

	// SSL certificates
	private Map<String, CertInfo> sslCertificates;

	// SCEP
	private boolean scepUseProxy;

	// the current customer
	private Customer customer;

	/**
	 * Save the airplay / destination settings
	 */
	public void onSaveAirplaySettings()
	{
		logger.debug("onSaveAirplaySettings()");

		if(!checkUpdateAirplayTab(false))
		{
			return;
		}

		try
		{
			if(tmpAirPlayDestinationConfig != null)
			{
				customer.setProperty("apple.airplay.destinations", tmpAirPlayDestinationConfig
						.toJsonString());
			}
			saveCustomer();
		}
		catch(Exception e)
		{
			logger.error("onSaveAPNSSettings() - Exception occurred: ", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Check if the SCEP server provided by the url is reachable
	 * 
	 * @param urlString
	 *            the SCEP URL
	 * @return <code>true</code> if the server is reachable
	 */
	private boolean isSCEPServerAvailable(String urlString)
	{
		HttpURLConnection connection = null;
		URL url = null;

		if(urlString.startsWith("https://"))
		{
			try
			{
				// parse the URL
				url = new URL(urlString);
			}
			catch(Exception e)
			{
				logger.error("could not parse URL " + urlString, e);
				return false;
			}

			try
			{
				// check and trust the SSL certificates
				KeyStore sslTrustStore = mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore();
				int port = 443;
				if(url.getPort() != -1)
				{
					port = url.getPort();
				}
				CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(url.getHost(), port,
						sslTrustStore, scepUseProxy);
				for(CertImporter.X509CertificateInfo certInfo : certs)
				{
					if(!certInfo.isTrusted())
					{
						certImporter.addCert(certInfo.getCertificate(), certInfo.getAlias() + "-"
								+ customer.getCustomerId() + "scep", sslTrustStore);
					}
				}
			}
			catch(Exception e)
			{
				logger.error("could not check or trust SSL certificates", e);
				return false;
			}
		}

		try
		{
			connection = httpConnectionFactory.openHttpConnection(urlString, true, !scepUseProxy);

			// Response Codes: 200 = OK, 401 = Not Authorized
			int responseCode = connection.getResponseCode();
			if(responseCode == 200 || responseCode == 401)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			logger.error("could not connect to URL " + urlString, e);
			return false;
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * This method loads the server SSL certificates from the system configuration
	 */
	public void refreshSSLCertificates()
	{
		logger.debug("refreshSSLCertificates()");

		sslCertificates = new HashMap<String, CertInfo>();
		List<String> certs = mdmSystemConfiguration.getCoreServerSSLCertificates();
		if(certs != null)
		{
			for(String cert : certs)
			{
				try
				{
					CertInfo ci = CertInfo.readCertificate(cert);
					sslCertificates.put(ci.getFingerprint(), ci);
				}
				catch(Exception e)
				{
					logger.error("could not read ssl certificate", e);
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
							FacesMessage.SEVERITY_ERROR);
					sslCertificates.clear();
					return;
				}
			}
		}
	}

	/**
	 * This method loads the internal EAS URL and reads the "reap.cert.*" customer properties into
	 * CertInfo objects.
	 */
	public void refreshReap()
	{
		logger.debug("refreshReap()");

		internalEasUrlValid = true;
		internalEasUrl = mdmSystemConfiguration.getEasExchangeUrl();
		internalEasSsl = false;

		if(internalEasUrl != null && !internalEasUrl.isEmpty())
		{
			if(internalEasUrl.startsWith("https://"))
			{
				internalEasSsl = true;
			}
		}

		reapCertificates = new ArrayList<CertInfo>();
		int index = 0;
		String fingerprint = customer.getPropertyValue("reap.cert.fingerprint." + index);
		while(fingerprint != null && !fingerprint.isEmpty())
		{
			String dataAsB64 = customer.getPropertyValue("reap.cert.b64data." + index);
			try
			{
				CertInfo info = CertInfo.readCertificate(dataAsB64);
				reapCertificates.add(info);
			}
			catch(Exception e)
			{
				logger.error("could not read remote eas proxy certificate (index=" + index + ")", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				reapCertificates.clear();
				return;
			}
			index++;
			fingerprint = customer.getPropertyValue("reap.cert.fingerprint." + index);
		}
	}

	/**
	 * Adds an uploaded reap certificate to the list of reap certificates
	 * 
	 * @param event
	 *            the FileUploadEvent object
	 */
	public void onUploadReapCertificate(FileUploadEvent event)
	{
		logger.debug("onUploadReapCertificate()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		if(event.getFile() == null)
		{
			logger.error("onUploadReapCertificate() - uploadedFile is null");
			return;
		}

		if(event.getFile().getSize() == 0)
		{
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
			return;
		}

		InputStream in = null;

		try
		{
			in = event.getFile().getInputstream();
			byte[] uploadedReapCertBytes = new byte[(int) event.getFile().getSize()];

			logger.debug("uploaded reap certificate size is " + event.getFile().getSize());
			int read = 0;
			int pos = 0;
			byte[] buf = new byte[1024];

			while((read = in.read(buf)) != -1)
			{
				System.arraycopy(buf, 0, uploadedReapCertBytes, pos, read);
				pos += read;
			}

			CertInfo info = null;
			try
			{
				// first try the file content as text
				info = CertInfo.readCertificate(new String(uploadedReapCertBytes));
			}
			catch(Exception e)
			{
				try
				{
					// then try the raw bytes, Base64 encoded
					info = CertInfo.readCertificate(Base64.encodeBase64String(uploadedReapCertBytes));
				}
				catch(Exception e1)
				{
					logger.warn("could not read x.509 certificate", e1);
					Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}

			if(!info.getIssuer().contains("EASPX"))
			{
				logger.warn("certificate issuer does not starts with \"EASPX\"");
				Utilities.addGlobalMessageToContext("x509_cert_not_start_with_easpx", "x509_cert_not_start_with_easpx",
						FacesMessage.SEVERITY_ERROR);
				return;
			}

			for(CertInfo tmp : reapCertificates)
			{
				if(tmp.getFingerprint().equals(info.getFingerprint()))
				{
					Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}
			reapCertificates.add(info);
			Utilities
					.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
							FacesMessage.SEVERITY_INFO);
		}
		catch(Exception e)
		{
			logger.error("onUploadReapCertificate() - Exception occurred:", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
					logger.warn("could not close input stream ", e);
				}
			}
		}
	}

	/**
	 * This method saves the reap settings
	 */
	public void onSaveReapSettings()
	{
		logger.debug("onSaveReapSettings()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		if("sAMAccountName".equals(mdmSystemConfiguration.getEasActiveSyncUsernameProperty()))
		{
			mdmSystemConfiguration.setConfiguration("config.eas.activeSyncUsernameProperty",
					"sAMAccountName", sessionInformation.getUserName());
		}

		int index = 0;
		for(CertInfo cert : reapCertificates)
		{
			customer.setProperty("reap.cert.fingerprint." + index, cert.getFingerprint());
			customer.setProperty("reap.cert.b64data." + index, cert.getB64Data());
			index++;
		}

		// remove the stored certificates beyond the current list
		String test = customer.getPropertyValue("reap.cert.fingerprint." + index);
		while(test != null && !test.isEmpty())
		{
			customer.deleteProperty("reap.cert.fingerprint." + index);
			customer.deleteProperty("reap.cert.b64data." + index);
			index++;
			test = customer.getPropertyValue("reap.cert.fingerprint." + index);
		}

		boolean saveInternalEas = false;

		if((internalEasUrl != null && !internalEasUrl.isEmpty()) || !internalEasSsl)
		{
			if(internalEasUrl != null && !internalEasUrl.isEmpty())
			{
				// prepare the internal EAS URL before checking the connection
				if(!prepareEasUrl())
				{
					Utilities.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
							"user_settings_reap_internal_error", "user_settings_reap_internal_error",
							FacesMessage.SEVERITY_ERROR);
					return;
				}

				onCheckEasConnection(false);
				saveInternalEas = true;
			}
			else
			{
				internalEasUrl = "";
				internalEasSsl = false;
				internalEasUrlValid = true;
				saveInternalEas = true;
			}

			if(saveInternalEas)
			{
				if((internalEasUrl != null && !internalEasUrl.isEmpty()) && internalEasSsl)
				{
					try
					{
						// check and trust the SSL certificates
						URL tmpUrl = new URL(internalEasUrl);
						int port = 80;
						if(tmpUrl.getPort() != -1)
						{
							port = tmpUrl.getPort();
						}
						else if(tmpUrl.getProtocol().equals("http"))
						{
							port = 80;
						}
						else if(tmpUrl.getProtocol().equals("https"))
						{
							port = 443;
						}

						// no proxy for the EAS system
						KeyStore sslTrustStore = mdmSystemConfiguration.getEasSslTruststore();
						CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(tmpUrl.getHost(), port,
								sslTrustStore, false);
						for(CertImporter.X509CertificateInfo certInfo : certs)
						{
							if(!certInfo.isTrusted())
							{
								certImporter.addEasCert(certInfo.getCertificate(), certInfo.getAlias(), sslTrustStore);
							}
						}
					}
					catch(Exception e)
					{
						logger.warn("could not check or trust SSL certificates", e);
					}
				}

				try
				{
					if(!isSmcaaS() && sessionInformation.isMtaWorkingInMtaAccount())
					{
						configService.setEasExchangeUrl(internalEasUrl);
					}
					saveCustomer();
				}
				catch(Exception e)
				{
					Utilities
							.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				}
			}
			else
			{
				saveCustomer();
			}
		}
		else
		{
			Utilities.addErrorToComponent(
					"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
					"javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
					FacesMessage.SEVERITY_ERROR);
			internalEasUrlValid = true;
		}
	}

	/**
	 * Check if the EAS proxy connection works and trust the proxy certificate if necessary
	 * 
	 * @param ui
	 *            false = no GUI messages; true or null = GUI messages
	 */
	public void onCheckEasConnection(Boolean ui)
	{
		logger.debug("onCheckEasConnection()");

		if(!checkEditEasTab(false))
		{
			return;
		}

		if(internalEasUrl != null && !internalEasUrl.isEmpty())
		{
			HttpURLConnection connection = null;
			URL url = null;

			boolean showError = false;

			if(ui == null)
			{
				showError = true;
			}
			else
			{
				showError = ui;
			}

			// the individual check button has been pressed
			if(showError)
			{
				// prepare the internal EAS URL before checking the connection
				if(!prepareEasUrl())
				{
					Utilities.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
							"user_settings_reap_internal_error", "user_settings_reap_internal_error",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}

			if(internalEasSsl)
			{
				try
				{
					url = new URL(internalEasUrl);
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}

				try
				{
					// check and trust the SSL certificates of the EAS system
					KeyStore easTrustStore = mdmSystemConfiguration.getEasSslTruststore();

					int port = 443;
					if(url.getPort() != -1)
					{
						port = url.getPort();
					}
					CertImporter.X509CertificateInfo[] certs = certImporter.getCertDetails(url.getHost(), port,
							easTrustStore, false);
					for(CertImporter.X509CertificateInfo certInfo : certs)
					{
						if(!certInfo.isTrusted())
						{
							certImporter.addEasCert(certInfo.getCertificate(), certInfo.getAlias(), easTrustStore);
						}
					}
				}
				catch(Exception e)
				{
					logger.error("could not check or trust SSL certificates", e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotGetCert",
								"user_settings_reap_internal_couldNotGetCert", FacesMessage.SEVERITY_ERROR);
						return;
					}
				}

				try
				{
					KeyStore sslTrustStore = mdmSystemConfiguration.getEasSslTruststore();

					char[] sslTrustStorePwd = mdmSystemConfiguration.getEasSslTruststorePwd();

					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
					keyManagerFactory.init(sslTrustStore, sslTrustStorePwd);

					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
					trustManagerFactory.init(sslTrustStore);

					SSLContext context = SSLContext.getInstance("TLS");
					context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
							new SecureRandom());

					connection = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
					((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier()
					{
						@Override
						public boolean verify(String hostname, SSLSession session)
						{
							return true;
						}
					});

					connection.setRequestMethod("OPTIONS");

					// Response Codes: 200 = OK, 401 = Not Authorized
					int responseCode = connection.getResponseCode();
					if(responseCode != 200 && responseCode != 401)
					{
						logger.error("Failed connecting to " + internalEasUrl + " : Responsecode is " + responseCode);
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
						return;
					}
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
					}
				}
			}
			else
			{
				// NO SSL
				try
				{
					url = new URL(internalEasUrl);

					connection = (HttpURLConnection) url.openConnection();

					// Response Codes: 200 = OK, 401 = Not Authorized
					int responseCode = connection.getResponseCode();
					if(responseCode != 200 && responseCode != 401)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
						return;
					}
				}
				catch(Exception e)
				{
					logger.error("could not connect to URL " + internalEasUrl, e);
					if(showError)
					{
						Utilities.addGlobalMessageToContext("user_settings_reap_internal_couldNotConnect",
								"user_settings_reap_internal_couldNotConnect", FacesMessage.SEVERITY_ERROR);
					}
					return;
				}
				finally
				{
					if(connection != null)
					{
						connection.disconnect();
					}
				}
			}
			if(showError)
			{
				Utilities.addGlobalMessageToContext("user_settings_reap_internal_connectionSuccessful",
						"user_settings_reap_internal_connectionSuccessful", FacesMessage.SEVERITY_INFO);
			}
		}
		else
		{
			Utilities.addErrorToComponent(
					"systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupReapInternalUrl",
					"javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
					FacesMessage.SEVERITY_ERROR);
			internalEasUrlValid = false;
		}
	}

}
