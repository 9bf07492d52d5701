/*
 * Binds the generic app configuration to its Android section types: the Android SmSec, general,
 * SSE, SSW and SSB configurations. It also binds the client certificate, root certificate and SCEP
 * types, which AppConfigurationIos uses as well. It declares no members, so everything it holds
 * comes from AppConfiguration.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.android.SmSecConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssb.android.SsbConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.android.SseConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssw.android.SswConfigurationAndroid;

/**
 * Unknown JSON properties are skipped when reading, and null fields are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationAndroid extends AppConfiguration<SmSecConfigurationAndroid, AppConfigurationGeneralAndroid, SseConfigurationAndroid, SswConfigurationAndroid, SsbConfigurationAndroid, ClientCertificate, RootCertificate, Scep> {
}
