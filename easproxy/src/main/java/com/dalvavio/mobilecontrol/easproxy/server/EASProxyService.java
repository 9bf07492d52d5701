/*
 * Runs in one of two modes chosen by the arguments: a helper mode that prints a value derived from
 * a seed and exits, or service mode, which hands the configuration file to start and registers
 * stop as a JVM shutdown hook. start parses the JSON into an EASProxyServiceConfiguration, builds
 * an InstanceConfiguration per definition, picks the instance class by isOffice365 and starts each
 * in list order. stop is the single teardown path, used both by the hook and by start when an
 * instance fails, and it closes the shared access-log machinery after the last instance.
 */
package com.dalvavio.mobilecontrol.easproxy.server;

import com.dalvavio.mobilecontrol.easproxy.server.accesslog.AccessLogException;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.JsonAccessLog;
import com.dalvavio.mobilecontrol.easproxy.server.config.instance.InstanceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.EASProxyServiceConfiguration;
import com.dalvavio.mobilecontrol.easproxy.server.config.service.InstanceDefinition;
import com.dalvavio.mobilecontrol.easproxy.server.powershell.PowershellEASProxyInstance;
import com.dalvavio.mobilecontrol.easproxy.server.trafficproxy.TrafficEASProxyInstance;
import com.dalvavio.mobilecontrol.easproxy.server.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.easproxy.server.util.JsonTools;
import com.dalvavio.mobilecontrol.easproxy.server.util.Version;

import io.netty.util.concurrent.Future;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Starts the EAS proxy: reads the service configuration with its instance definitions, creates one instance per
 * definition (a traffic proxy, or a PowerShell instance for Office 365) and starts them.
 * <p>
 * {@code -c <file>} names the configuration (default config/easproxy.json);
 * {@code -encrypt <value> -initialSeed <seed>} prints a value encrypted for an instance's configuration;
 * {@code -keystorePwd -initialSeed <seed>} prints the password of the instance's REAP keystore.
 */
public final class EASProxyService {

    private static final Logger LOGGER = LogManager.getLogger(EASProxyService.class);

    private static final String CMD_CONFIG = "-c";
    private static final String CMD_ENCRYPT = "-encrypt";
    private static final String CMD_KEYSTORE_PWD = "-keystorePwd";
    private static final String CMD_INITIAL_SEED = "-initialSeed";
    private static final String DEFAULT_CONFIG_FILE = "config/easproxy.json";

    private EASProxyService() {
    }

    /**
     * Each option that takes a value reads the next argument with ++i, so a trailing -c, -encrypt
     * or -initialSeed without a value throws ArrayIndexOutOfBoundsException and a non-numeric seed
     * throws NumberFormatException. Options may come in any order; the seed stays 0 when
     * -initialSeed is absent.
     */
    public static void main(String[] args) throws Exception {
        String configFile = DEFAULT_CONFIG_FILE;
        String toEncrypt = null;
        boolean printKeystorePwd = false;
        long initialSeed = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case CMD_CONFIG:
                    configFile = args[++i];
                    break;
                case CMD_ENCRYPT:
                    toEncrypt = args[++i];
                    break;
                case CMD_KEYSTORE_PWD:
                    printKeystorePwd = true;
                    break;
                case CMD_INITIAL_SEED:
                    initialSeed = Long.parseLong(args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }

        // -encrypt is checked before -keystorePwd, so when both are given only the encrypted value
        // is printed; neither helper mode starts an instance.
        if (toEncrypt != null) {
            System.out.println(ConfigEncrypter.encryptKeystorePwd(toEncrypt, initialSeed));
            return;
        }
        if (printKeystorePwd) {
            // println(char[]) prints the characters themselves, e.g. the 32-character password,
            // not the array's identity.
            System.out.println(ConfigEncrypter.generateKeystorePwd(initialSeed));
            return;
        }

        final List<AbstractEASProxyInstance> instances = start(new File(configFile));
        // The list is final so the hook's lambda can capture it; stop runs when the JVM shuts
        // down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(instances)));
    }

    /**
     * Returns the started instances. If one fails to start, those already started are stopped again.
     */
    public static List<AbstractEASProxyInstance> start(File configFile) throws Exception {
        LOGGER.info("EAS Proxy {} starting with {}", Version.getEasProxyVersion(), configFile.getAbsolutePath());
        // REAPAdapter signs its requests with the "BC" provider
        Security.addProvider(new BouncyCastleProvider());

        // A missing or malformed file throws here, before any instance exists, so nothing needs
        // stopping.
        EASProxyServiceConfiguration serviceConfiguration = JsonTools.fromFile(configFile,
                EASProxyServiceConfiguration.class);

        List<AbstractEASProxyInstance> instances = new ArrayList<>();
        try {
            // Definitions start in file order; with three definitions and the second failing, only
            // the first is in instances when the catch runs.
            for (InstanceDefinition definition : serviceConfiguration.getInstanceList()) {
                LOGGER.info("starting instance {}", definition);
                InstanceConfiguration configuration = new InstanceConfiguration(definition,
                        serviceConfiguration.getServiceConfiguration());
                AbstractEASProxyInstance instance = configuration.isOffice365()
                        ? new PowershellEASProxyInstance(configuration, serviceConfiguration.getServiceConfiguration())
                        : new TrafficEASProxyInstance(configuration, serviceConfiguration.getServiceConfiguration());
                // startupInstance comes before add, so an instance whose startup throws is not in
                // the list and is not passed to stop.
                instance.startupInstance();
                instances.add(instance);
            }
        } catch (Exception e) {
            LOGGER.fatal("EAS Proxy could not be started", e);
            // Stops the instances already started, then rethrows the original exception unchanged.
            stop(instances);
            throw e;
        }
        LOGGER.info("EAS Proxy started with {} instance(s)", instances.size());
        return instances;
    }

    /**
     * Stops the instances and writes their access logs.
     */
    public static void stop(List<AbstractEASProxyInstance> instances) {
        // Per instance, statistics are logged while it still runs, its shutdown futures are
        // awaited without reacting to interrupts, and only then is its access log committed, so
        // the log holds the final decisions.
        for (AbstractEASProxyInstance instance : instances) {
            instance.logStatistics();
            for (Future<?> future : instance.shutdownInstance()) {
                future.awaitUninterruptibly();
            }
            // A failed commit is only logged, so the loop still reaches the remaining instances
            // and the shutdown below.
            try {
                instance.getAccessLog().commit();
            } catch (AccessLogException e) {
                LOGGER.warn("could not write the access log", e);
            }
        }
        // Called once, after every instance has committed its access log.
        JsonAccessLog.shutdown();
        LOGGER.info("EAS Proxy stopped");
    }
}
