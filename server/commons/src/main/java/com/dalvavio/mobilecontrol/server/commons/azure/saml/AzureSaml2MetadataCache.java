package com.dalvavio.mobilecontrol.server.commons.azure.saml;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;
import com.dalvavio.mobilecontrol.server.commons.http.NextGenHttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.logging.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Application-wide cache of SAML2 IdP settings built from each Azure tenant's federation metadata,
 * keyed by tenant id.
 */
@ApplicationScoped public class AzureSaml2MetadataCache {

  private static final Logger LOGGER = Logger.getLogger(AzureSaml2MetadataCache.class);

  @Inject private MdmSystemConfiguration config;

  @Inject private NextGenHttpConnectionFactory connectionFactory;

  private Cache<String, Map<String, Object>> metadataCache;

  @PostConstruct void init(){
    // Entries expire one day after being loaded, so metadata changes and a changed core server
    // FQDN show up after at most a day. There is no size limit.
    metadataCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS).build();
  }

  /**
   * Retrieves the settings for this azure tenant from the cache and returns a copy of them.
   *
   * @param azureTenantId
   * @param azureApplicationId the (mobile control) application id without the leading "spn:".
   *                      So when the entityId within the SAML response should be spn:1234-1234-1234, the parameter must be just this: 1234-1234-1234
   * @return a SAML2 metadata settings map
   * @throws ExecutionException exception in technical issues
   */
  public Map<String, Object> getSaml2SettingsOfAzureTenant(final String azureTenantId, final String azureApplicationId) throws ExecutionException {
    if (StringUtils.isBlank(azureTenantId)) {
      throw new IllegalArgumentException("AzureTenantId must not be null");
    }
    if (StringUtils.isBlank(azureApplicationId)) {
      throw new IllegalArgumentException("AzureApplicationId must not be null");
    }
    // Both ids must be GUIDs, which also keeps the tenant id from altering the metadata URL path
    // it is inserted into.
    if (!CommonUtilities.isValidGuid(azureTenantId)) {
      throw new IllegalArgumentException("AzureTenantId is in invalid format");
    }
    if (!CommonUtilities.isValidGuid(azureApplicationId)) {
      throw new IllegalArgumentException("AzureApplicationId is in invalid format");
    }

    // The key is only the tenant, so one download serves every application id of that tenant.
    // Checked loader exceptions arrive wrapped in ExecutionException.
    Map<String, Object> cachedMap = metadataCache.get(azureTenantId, () -> requestSettingsFromAzure(azureTenantId));
    // we create a new map which copies all data from the cache.
    // the application id is added with the "spn:" prefix as sp entity id
    Map<String, Object> returnMap = new LinkedHashMap<>();
    // The cached map is shared, so the per-application entity id goes into a copy. Writing it into
    // cachedMap would leak one caller's id to others.
    returnMap.putAll(cachedMap);
    returnMap.put("onelogin.saml2.sp.entityid", "spn:" + azureApplicationId);
    return returnMap;
  }

  /**
   * Downloads the tenant's federation metadata and parses it with the redirect binding for both
   * sign-on and logout. Then it adds the service-provider settings that every application of the
   * tenant shares. Client and response are both closed on exit.
   */
  Map<String, Object> requestSettingsFromAzure( String azureTenantId)
      throws XPathException, ParserConfigurationException, SAXException, IOException {
    Map<String, Object> results;
    try ( CloseableHttpClient httpClient = connectionFactory.createHttpClient(true)) {
      HttpGet httpGet = new HttpGet("https://login.microsoftonline.com/" + azureTenantId + "/FederationMetadata/2007-06/FederationMetadata.xml");
      try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
        results = IdPMetadataParser.parseXML(Util.parseXML(new InputSource(response.getEntity().getContent())), null, null,
            Constants.BINDING_HTTP_REDIRECT, Constants.BINDING_HTTP_REDIRECT);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Metadata for " + azureTenantId);
          results.forEach((k, v) -> LOGGER.debug(k + "=" + v));
        }
        // The assertion consumer URL is built from the configured core server FQDN at load time
        // and stays cached with the entry.
        results.put("onelogin.saml2.sp.assertion_consumer_service.url",
            new URL("https://" + config.getCoreServerFqdn() + "/azure-assertions"));
        results.put("onelogin.saml2.security.want_xml_validation", true);
        results.put("onelogin.saml2.compress.request", true);
        results.put("onelogin.saml2.compress.response", true);
      }
    }
    return results;
  }

}
