package com.dalvavio.mobilecontrol.server.adminui.configuration;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Provides central access to global configuration values.
 */
@Named("configProvider")
@ApplicationScoped
public class ConfigurationProvider implements Serializable {
	private static final long serialVersionUID = 8706899682297843473L;

    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * Read once in init() and kept for the bean's application-wide lifetime. Null before init()
     * and after destroy().
     */
    protected Long maxFilesizeBinary;
    protected Long maxFilesizeImport;

    /**
     * Initialize all cached config values.
     */
    @PostConstruct
    protected void init() {
        logger.debug("init()");
        // Later changes to the system configuration are not seen here until the bean is created
        // again.
        maxFilesizeBinary = mdmSystemConfiguration.getCoreMaxFilesizeBinary();
        maxFilesizeImport = mdmSystemConfiguration.getCoreMaxFilesizeImport();
    }


    @PreDestroy
    protected void destroy() {
        logger.debug("destroy()");
        maxFilesizeBinary = null;
        maxFilesizeImport = null;
    }


    /**
     * Returns maximum binary file size.
     *
     * @return Maximum binary file size.
     */
    public Long getMaxFilesizeBinary() {
        return maxFilesizeBinary;
    }


    /**
     * Returns maximum import file size.
     *
     * @return Maximum import file size.
     */
    public Long getMaxFilesizeImport() {
        return maxFilesizeImport;
    }
}
