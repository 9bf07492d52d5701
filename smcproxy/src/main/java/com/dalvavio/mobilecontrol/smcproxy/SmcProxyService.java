/*
 * Serves as the process entry point: it sets up logging, reads the build version and checks and
 * applies the command line. It then loads and schema-checks the XML configuration and runs an
 * SmcProxy until it stops. All state is static: the parsed Config, the running proxy and the flags
 * set by the command line. start must run before stop or getConfig does anything useful. The
 * encrypt and decrypt switches turn a run into a one-shot tool that prints a result and returns
 * before any configuration is read.
 */
package com.dalvavio.mobilecontrol.smcproxy;

import com.dalvavio.mobilecontrol.smcproxy.configuration.Config;
import com.dalvavio.mobilecontrol.smcproxy.exception.EncryptionException;
import com.dalvavio.mobilecontrol.smcproxy.exception.SmcProxyServiceException;
import com.dalvavio.mobilecontrol.smcproxy.util.ConfigEncrypter;
import com.dalvavio.mobilecontrol.smcproxy.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Starts, configures and parses configuration file and command line arguments for SmcProxy
 *
 */
public final class SmcProxyService {

    private static final Log LOGGER = LogFactory.getLog(SmcProxyService.class.getSimpleName());

    private static final String CMD_PRINT_CIPHER_SUITES ="-cs";
    private static final String CMD_PRINT_SECURIY_PROTOCOLS = "-sp";
    private static final String CMD_HELP = "-h";
    private static final String CMD_CONFIG = "-c";
    private static final String CMD_ENCRYPT_SSL_PWD ="-encryptSSLPwd";
    private static final String CMD_DECRYPT_SSL_PWD ="-decryptSSLPwd";
    private static final String CMD_INITIAL_SEED ="-initialSeed";
    private static final String CMD_SSL_PWD ="-sslPwd";
    /**
     * Every recognized option. Any other argument is valid only directly after -c, -sslPwd or
     * -initialSeed.
     */
    private static final List<String> CMD_LIST = Arrays.asList(
            CMD_ENCRYPT_SSL_PWD, CMD_DECRYPT_SSL_PWD, CMD_INITIAL_SEED, CMD_SSL_PWD, CMD_PRINT_CIPHER_SUITES, CMD_PRINT_SECURIY_PROTOCOLS,
            CMD_HELP, CMD_CONFIG);
    /**
     * The path is relative to the working directory.
     */
    private static final String SMC_PROXY_CONFIG_SCHEMA_FILE = "schema/config.xsd";
    private static final String LOG_PROPERTIES_FILE = "log4j.xml";

    /**
     * Not final because the value after -c replaces it before the configuration is read. A
     * relative path resolves against the working directory.
     */
    private static String SMC_PROXY_CONFIG_FILE = "config.xml";


    private static SmcProxy smcProxyInstance;
    private static Config config;
    /**
     * Set during argument parsing and checked by start. Encrypt is tested first if both are given.
     */
    private static boolean encryptPwAndExit = false;
    private static boolean decryptPwAndExit = false;

    /**
     * Stays null when the build properties cannot be loaded.
     */
    private static String buildVersion;


    private SmcProxyService() {
    }


    public static void main(String[] args) throws NoSuchAlgorithmException {

        start(args);
    }


    public static void start(String[] args) throws NoSuchAlgorithmException {

        initLogger();
        loadVersion();

        LOGGER.info("SMC Proxy " + buildVersion);

        // Bad arguments throw SmcProxyServiceException, which propagates out of start before any
        // configuration is read.
        handleCmdLineArguments(args);

        if (encryptPwAndExit) {
            LOGGER.info("Started only for password encryption. Exiting now.");
            return;
        } else if (decryptPwAndExit){
            LOGGER.info("Started only for password decryption. Exiting now.");
            return;
        }

        // Throws if the config or schema file is missing, invalid or unparsable, so no proxy is
        // created in those cases.
        handleXmlConfiguration();

        smcProxyInstance = new SmcProxy(config);

        // On failure, stopService removes the hook and closes any listeners already created.
        // running is then false, so the wait loop below is skipped.
        try {
            smcProxyInstance.startService();
        } catch (Exception e) {
            smcProxyInstance.stopService();
            LOGGER.error("SMC Proxy could not be started", e);
        }

        // wait releases the monitor so stopService can enter. The 60 second timeout rechecks
        // running even without a notification. An interrupt stops the proxy, which ends the loop.
        while (smcProxyInstance.isRunning()) {
            synchronized (smcProxyInstance) {

                try {
                    smcProxyInstance.wait(60 * 1000); // 60 sec sync with proxy
                } catch (InterruptedException e) {
                    LOGGER.error("SMC Proxy interrupted", e);
                    smcProxyInstance.stopService();
                }
            }

        }
        LOGGER.debug("exit");

    }

    /**
     * Masks every argument that is not an option so values such as passwords never reach the log.
     * Example: ["-sslPwd", "x", "-h"] gives " -sslPwd *** -h".
     */
    private static String obfuscateNonCommandsArguments(String[] args){

        StringBuilder sb = new StringBuilder();

        for (String s : args){
            if (!notACommand(s)) {
                sb.append(" ").append(s);
            } else {
                sb.append(" ***");
            }
        }

        return sb.toString();

    }

    private static void handleCmdLineArguments(String[] args) throws NoSuchAlgorithmException {

        // With null or no arguments nothing is logged and the defaults stay in place.
        if (args != null && args.length > 0) {

            String arguments = obfuscateNonCommandsArguments(args);
            LOGGER.info("Starting SMC Proxy with arguments: " + arguments);

            verifyCmdLineArguments(args);
            parseCmdLineArguments(args);
        }

    }

    /**
     * Both files must exist. Schema validation runs before the file is mapped onto Config.
     */
    private static void handleXmlConfiguration() {

        File configFile = new File(SMC_PROXY_CONFIG_FILE);
        File schemaFile = new File(SMC_PROXY_CONFIG_SCHEMA_FILE);

        if (!configFile.exists() || !schemaFile.exists()) {
            LOGGER.error("SMC Proxy configuration file not found");
            throw new SmcProxyServiceException("SMC Proxy configuration file not found - service stopped");
        }

        validateXmlConfiguration(configFile, schemaFile);
        parseXmlConfiguration(configFile);

    }


    /**
     * args is ignored. This assumes start has already created smcProxyInstance.
     */
    public static void stop(String[] args) {

        LOGGER.info("Stopping SMC Proxy");
        smcProxyInstance.stopService();
        LOGGER.info("Service stopped");

    }

    private static boolean validCommandPredecessor(String s){
        return s.equals(CMD_CONFIG) || s.equals(CMD_SSL_PWD) ||
                s.equals(CMD_INITIAL_SEED);
    }

    /**
     * Example: ["-c", "a.xml", "b.xml"] accepts a.xml because it follows -c, but rejects b.xml.
     * ["-sslPwd"] fails for a missing value. A value that equals an option name, as in "-c -h",
     * passes as an option.
     */
    private static void verifyCmdLineArguments(String[] args) {

        for (int i=0; i < args.length; i++) {

            /* Valid if
             * It's a valid command
             * The previous command requires a second argument
             */
            if (notACommand(args[i]) && ( i < 1 || !validCommandPredecessor(args[i - 1]))) {
                LOGGER.error("Invalid commandline argument: " + args[i]);
                throw new SmcProxyServiceException("Invalid commandline argument: " + args[i]);
            }
            if (validCommandPredecessor(args[i]) && i + 1 >= args.length) {
                LOGGER.error("Missing value for commandline argument: " + args[i]);
                throw new SmcProxyServiceException("Missing value for commandline argument: " + args[i]);
            }
        }

        LOGGER.debug("Verified commandline arguments");
    }

    /**
     * Exact, case-sensitive comparison against CMD_LIST.
     */
    private static boolean notACommand(String s){

        for (String cmd : CMD_LIST) {
            if (s.equals(cmd)){
                return false;
            }
        }
        return true;

    }

    /**
     * Reading args[i + 1] relies on verifyCmdLineArguments having checked that every value option
     * has a following argument. Repeated value options keep the last value. Help, cipher-suite and
     * protocol output does not stop startup.
     */
    private static void parseCmdLineArguments(String[] args) throws NoSuchAlgorithmException {

        // Defaults used when -initialSeed or -sslPwd is absent.
        long initialSeed = 0;
        String pwd = "";

        for (int i=0; i < args.length; i++) {

            if (args[i].equals(CMD_HELP)) {
                LOGGER.info("-h: prints all available commands");
                LOGGER.info("-cs: prints all supported ciphersuites of this machine");
                LOGGER.info("-sp: prints all supported security protocols of this machine");
                LOGGER.info("-c: escapedPathToConfig.xml: overrides the default config path");
                LOGGER.info("-encryptSSLPwd: prevents regular startup and outputs encrypted password if -initialSeed and -sslPwd are also set");
                LOGGER.info("-initialSeed: initial seed for password encryption");
                LOGGER.info("-sslPwd: password to be encrypted");
            } else if (args[i].equals(CMD_PRINT_CIPHER_SUITES)) {
                // Prints the enabled cipher suites of a default SSLEngine, which is the same
                // source used for protocol filtering.
                LOGGER.info(Arrays.toString(SSLContext.getDefault().createSSLEngine().getEnabledCipherSuites()));
            } else if (args[i].equals(CMD_PRINT_SECURIY_PROTOCOLS)) {
                // Unlike SmcProxy's filtering, this prints supported rather than enabled
                // protocols.
                LOGGER.info(Arrays.toString(SSLContext.getDefault().createSSLEngine().getSupportedProtocols()));
            } else if (args[i].equals(CMD_CONFIG)) {
                SMC_PROXY_CONFIG_FILE = args[i + 1];
            } else if (args[i].equals(CMD_ENCRYPT_SSL_PWD)) {
                encryptPwAndExit = true;
            } else if (args[i].equals(CMD_DECRYPT_SSL_PWD)){
                decryptPwAndExit = true;
            } else if (args[i].equals(CMD_INITIAL_SEED)) {
                try{
                    // A non-numeric seed is rejected and stops startup.
                    initialSeed = Long.parseLong(args[i+ 1]);
                } catch (NumberFormatException e){
                    LOGGER.error("Invalid initial seed: not a number");
                    throw new SmcProxyServiceException("Invalid initial seed: not a number");
                }
            } else if (args[i].equals(CMD_SSL_PWD)){
                pwd = args[i+1];
            }

        }

        // The result is printed to stdout with no newline. On an EncryptionException only the
        // error is logged, and start still returns because the flag is set.
        try {
            if (encryptPwAndExit) {
                System.out.print(ConfigEncrypter.encryptKeystorePwd(pwd, initialSeed));
            } else if (decryptPwAndExit) {
                System.out.print(ConfigEncrypter.decryptKeystorePwd(pwd, initialSeed));
            }
        } catch (EncryptionException e){
            LOGGER.error(e);
            pwd = "";
        }

        pwd = ""; // clear the password

        LOGGER.debug("Handled commandline arugments");
    }

    /**
     * Parses into a DOM first, then validates that DOM against the XSD. A SAXException from either
     * the parse or the validation is reported as a schema violation.
     */
    private static void validateXmlConfiguration(File configFile, File schemaFile) {

        try {

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = documentBuilderFactory.newDocumentBuilder();
            Document document = parser.parse(configFile);

            //Creating SchemaFactory
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            Source sf = new StreamSource(schemaFile);
            Schema schema = factory.newSchema(sf);
            Validator validator = schema.newValidator();
            validator.validate(new DOMSource(document));

        } catch (SAXException e) {
            LOGGER.error("SMC Proxy configuration is not conform to xml schema", e);
            throw new SmcProxyServiceException("SMC Proxy configuration is not conform to xml schema - service stopped");
        } catch (IOException | ParserConfigurationException e) {
            LOGGER.error("SMC Proxy configuration validation failed", e);
            throw new SmcProxyServiceException("SMC Proxy configuration validation failed - service stopped");
        }

        LOGGER.info("Validated SMC Proxy configuration");

    }

    /**
     * Simple XML's Persister maps the file onto Config through the annotations on Config. Any
     * failure becomes a service exception, and config stays unset.
     */
    private static void parseXmlConfiguration(File configFile) {

        try {
            Serializer s = new Persister();
            config = s.read(Config.class, configFile);
        } catch (Exception e) {
            LOGGER.error("Failed parsing SMC Proxy configuration", e);
            throw new SmcProxyServiceException("Failed parsing SMC Proxy configuration - service stopped");
        }

        LOGGER.info("Successfully parsed SMC Proxy configuration");

    }

    private static void initLogger() {

        // configureAndWatch keeps re-reading log4j.xml from the working directory when it changes.
        // Otherwise BasicConfigurator logs to the console.
        if (new File(LOG_PROPERTIES_FILE).exists()) {
            DOMConfigurator.configureAndWatch(LOG_PROPERTIES_FILE);
            LOGGER.info("Configured logging using " + LOG_PROPERTIES_FILE);
        } else {
            BasicConfigurator.configure();
            LOGGER.info("Configured logging using basic configuration");
        }

    }

    /**
     * Reads the version from the Maven build properties on the classpath. If the resource is
     * absent, load fails, the error is logged and buildVersion stays null.
     */
    private static void loadVersion() {

        Properties buildProperties = new Properties();
        InputStream is = null;

        try {
            is = SmcProxy.class.getResourceAsStream("/META-INF/maven/com.dalvavio.mobilecontrol/smcproxy/pom.properties");
            buildProperties.load(is);
            buildVersion = buildProperties.getProperty("version");
        } catch (Exception e) {
            LOGGER.error("Could not load pom.properties", e);
        }

        IOUtils.closeQuietly(is);
    }


    /**
     * Returns null until start has parsed the XML configuration.
     */
    public static Config getConfig() {
        return config;
    }


}
