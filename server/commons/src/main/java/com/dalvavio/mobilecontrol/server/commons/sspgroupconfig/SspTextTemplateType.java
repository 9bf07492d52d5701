package com.dalvavio.mobilecontrol.server.commons.sspgroupconfig;

/**
 * What a {@link SspTextTemplate} is shown as in the self-service portal enrollment.
 */
public enum SspTextTemplateType {
    POST_INSTALL_TEXT,
    TERMS_OF_USE
}
