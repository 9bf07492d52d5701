/*
 * Builds, once at startup, an index of files under a resource folder and serves those files by
 * folder name and file name. The folder's location comes from the server's standalone-ha.xml. init
 * finds that XML file in the server config directory, reads the path attribute of the file handler
 * named resources_adminui with XPath, and expands the home-directory placeholder. crawl then walks
 * the folder tree and fills folders. getResourcePath looks up an absolute path in that index, and
 * getResourceAsBytes reads the file it names. If init fails before the index is created, folders
 * stays null and every lookup reports the resource as not found.
 */
package com.dalvavio.mobilecontrol.server.tools;

import com.dalvavio.mobilecontrol.server.exception.ResourceNotFoundException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;

@Singleton
@Startup
@Interceptors( DebugMethodCallInterceptor.class )
@ConcurrencyManagement( ConcurrencyManagementType.CONTAINER )
public class CommonResourceProvider implements Serializable
{

	private static final long serialVersionUID = -5212031630324387165L;

	// wildfly config folder variable
	private static final String JBOSS_SERVER_CONFIG_DIR = "jboss.server.config.dir";

	// wildfly home folder variable
	private static final String JBOSS_HOME_DIR = "jboss.home.dir";

	// wildfly home folder placeholder, "${jboss.home.dir}"
	private static final String JBOSS_HOME_DIR_PLACEHOLDER = "${" + JBOSS_HOME_DIR + "}";

	// xpath of resources_adminui file handler
	private static final String RESOURCE_ATTRIBUTE_XPATH = "//handlers/file[@name='resources_adminui']/@path";

	// file name of configuration in standalone config folder
	private static final String WILDFLY_CONFIGURATION_FILE = "standalone-ha.xml";

	// file separator
	private static final String CONFIG_PATH_SEPARATOR = "/";

	@Inject
	private Logger logger;

	// Map folder name - (file name - absolute path)
	private Map<String, Map<String, String>> folders;

	@PostConstruct
	public void init()
	{
		try
		{
            // If the config-dir property is unset, new File(null) throws NullPointerException,
            // which the catch below logs.
            File folder = new File(System.getProperty(JBOSS_SERVER_CONFIG_DIR));

            // listFiles returns null when the folder does not exist or is not a directory, which
            // leads to the error branch below.
            File[] fileList = folder.listFiles(new FileFilter()
            {

				@Override
				public boolean accept(File file)
				{
					// Only non-directory entries whose name matches standalone-ha.xml ignoring
					// case pass, so a directory of that name is skipped.
					if ( file.isDirectory() )
						return false;
					else if ( file.getName().equalsIgnoreCase( WILDFLY_CONFIGURATION_FILE ) )
						return true;
					else
						return false;
				}

			});

            // If more than one entry matches, only the first in listing order is parsed.
            if ( fileList != null && fileList.length >= 1)
            {
                // init xpath
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPathExpression expr = xPathFactory.newXPath().compile(RESOURCE_ATTRIBUTE_XPATH);

                // build doc
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                domFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document doc = builder.parse(fileList[0]);
                doc.getDocumentElement().normalize();

                // evaluate
                String result = (String) expr.evaluate(doc, XPathConstants.STRING);
                // The XPath yields the attribute text, or an empty string when no such handler
                // exists; forward slashes become the platform separator before the placeholder is
                // expanded.
                result = result.replace(CONFIG_PATH_SEPARATOR, File.separator);
                // A missing jboss.home.dir property makes String.replace throw
                // NullPointerException, caught below.
                result = result.replace(JBOSS_HOME_DIR_PLACEHOLDER, System.getProperty(JBOSS_HOME_DIR));

                folder = new File(result);

                // The map is created only after the path is known, so any earlier failure leaves
                // folders null.
                folders = new ConcurrentHashMap<String, Map<String, String>>();

                // An empty XPath result gives new File(""), whose listFiles returns null, so crawl
                // only logs an error and the index stays empty.
                crawl(folder);
            }
            else
            	logger.error( "common resources folder is missing" );
        }
		catch (Exception e)
		{
            // Only the message goes to the error log; the stack trace is logged at debug level.
            logger.error(e.getMessage());
			logger.debug(e);
        }
    }

    /**
     * Recurses depth first; each file is keyed by the bare name of the directory that directly
     * holds it, so "a/img/x.png" and "b/img/y.png" both land under "img".
     */
    private void crawl(File resourceFolder)
	{
    	// get files and folder
		File[] files = resourceFolder.listFiles();
		if ( files != null )
		{
			for (File child : files)
			{
				if (child.isDirectory())
				{
					crawl(child);
				}
				else if (child.isFile())
				{
					// The inner map is created on the first file seen for a given folder name.
					Map<String, String> folderResources = folders.get(resourceFolder.getName());
					if (folderResources == null)
					{
						folderResources = new ConcurrentHashMap<String, String>();
						folders.put(resourceFolder.getName(), folderResources);
					}
					// A later file with the same folder name and file name replaces the earlier
					// path.
					folderResources.put(child.getName(), child.getAbsolutePath());
				}
			}
		}
        else
        	logger.error( "failed to crawl " + resourceFolder );
    }

    /**
     * A missing folder, a null folder or name, or an index that was never built raises
     * NullPointerException, which is rethrown as ResourceNotFoundException; a known folder with an
     * unknown file name returns null without throwing.
     */
    public String getResourcePath(String folder, String name) throws ResourceNotFoundException
	{
        try
        {
			return folders.get(folder).get(name);
        }
        catch (NullPointerException e)
        {
        	throw new ResourceNotFoundException("resource " + folder + "-" + name + " not found", e);
        }
    }

    /**
     * Reads the whole file into memory; any failure, including an unknown resource, returns the
     * single byte 0x00 instead of throwing, so callers cannot tell it apart from a file holding
     * that one byte.
     */
    public byte[] getResourceAsBytes(String folder, String name)
    {
    	InputStream is = null;
        try
        {
        	// A null path from getResourcePath makes new File throw NullPointerException, handled
        	// by the first catch; ResourceNotFoundException falls to the second.
        	File file = new File(getResourcePath(folder, name));
        	is = new FileInputStream(file);
            return IOUtils.toByteArray(is);
        }
        catch (NullPointerException e)
        {
        	logger.error( "failed to create byte array of resource, returning byte[]{0x00}: resource " + folder + "-" + name + " not found" );
            logger.debug(e);
            return new byte[]
            {
                0x00
            };
        }
        catch (Exception e)
        {
        	logger.error( "failed to create byte array of resource, returning byte[]{0x00}:" + e.getMessage() );
            logger.debug(e);
            return new byte[]
            {
                0x00
            };
        }
        finally
        {
        	// closeQuietly ignores a null stream, which is the case when resolving or opening the
        	// file failed.
        	IOUtils.closeQuietly(is);
        }
    }
}
