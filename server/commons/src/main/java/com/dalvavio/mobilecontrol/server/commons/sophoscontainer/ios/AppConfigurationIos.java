/*
 * Binds the generic app configuration to its iOS section types for the SmSec, general, SSE, SSW
 * and SSB settings. It also binds the client certificate, root certificate and SCEP types that
 * AppConfigurationAndroid uses too. It declares no members of its own.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.scep.Scep;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.ios.SmSecConfigurationIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssb.ios.SsbConfigurationIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.sse.ios.SseConfigurationIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssw.ios.SswConfigurationIos;

/**
 * As in the Android class, unknown JSON properties are skipped on read and null fields are omitted
 * on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationIos extends AppConfiguration<
        SmSecConfigurationIos,
        AppConfigurationGeneralIos,
        SseConfigurationIos,
        SswConfigurationIos,
        SsbConfigurationIos,
        ClientCertificate,
        RootCertificate,
        Scep> {
}
