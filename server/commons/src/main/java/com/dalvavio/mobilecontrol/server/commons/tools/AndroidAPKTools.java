/*
 * Reads an APK as a jar stream and keeps the bytes of its AndroidManifest.xml entry. The stream is
 * read only once, in the constructor, and later calls decode the stored bytes through
 * AndroidManifestDecoder to get the package name and version name. The reading is done eagerly so
 * that every getter works on data that is already in memory.
 */
package com.dalvavio.mobilecontrol.server.commons.tools;

import com.dalvavio.mobilecontrol.server.tools.AndroidManifestDecoder;
import com.dalvavio.mobilecontrol.server.exception.APKParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Parses an Android apk file
 *
 */
public class AndroidAPKTools {

    private static final Logger LOGGER = Logger.getLogger(AndroidAPKTools.class);

    /**
     * Stays null when the archive has no top-level entry named exactly AndroidManifest.xml. In
     * that case each getter throws.
     */
    private byte[] manifest = null;

    /**
     * Open an Android apk file, and extract the manifest file.
     *
     */
    public AndroidAPKTools(InputStream inputStream) throws APKParseException {
        // The caller's stream is fully consumed and then closed, because closing the
        // JarInputStream also closes the stream it wraps.
        readAPK(inputStream);
    }

    /**
     * Open an APK file, and extract manifest
     *
     */
    private void readAPK(InputStream inputStream) throws APKParseException {
        LOGGER.debug("readAPK()");
        readJarStream(inputStream);
    }

    /**
     * Reads apk files by JarInputStream.
     *
     */
    private void readJarStream(InputStream inputStream) throws APKParseException {
        LOGGER.debug("readJarStream()");
        JarInputStream jarinputstream = null;
        try {
            jarinputstream = new JarInputStream(inputStream);
        } catch (Exception e) {
            throw new APKParseException("Cannot open APK file via JarInputStream ", e);
        }
        JarEntry jarentry;
        try {
            // JarInputStream checks jar signatures as it reads, which is why a SecurityException
            // is caught below as well as an IOException.
            jarentry = jarinputstream.getNextJarEntry();
            String entryName;
            while (jarentry != null) {
                entryName = jarentry.getName();
                // Manifest
                if ("AndroidManifest.xml".equals(entryName)) {
                    // The jar stream is positioned at this entry and reports end of data where the
                    // entry ends, so only the manifest's bytes are copied. The break skips every
                    // entry after it.
                    readAndroidManifestStream(jarinputstream);
                    break;
                } else {
                    // Skips whatever data is left in an entry that is not needed.
                    jarinputstream.closeEntry();
                }
                jarentry = jarinputstream.getNextJarEntry();
            }
        } catch (SecurityException e) {
            throw new APKParseException("Cannot read Android Manifest from APK file ", e);
        } catch (IOException e) {
            throw new APKParseException("Cannot read Android Manifest from APK file ", e);
        } finally {
            // Runs on every path, including when readAndroidManifestStream throws.
            IOUtils.closeQuietly(jarinputstream);
        }
    }

    /**
     * Reads Manifest file
     *
     */
    private void readAndroidManifestStream(InputStream inputstream) throws APKParseException {
        LOGGER.debug("readAndroidManifestStream()");
        // The buffered wrapper is never closed here, because closing it would close the jar stream
        // in the middle of the loop. readJarStream closes the stream instead.
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(inputstream);
            manifest = IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new APKParseException("Cannot read manifest from APK file", e);
        }
    }

    /**
     * Fetches App Identifier
     *
     */
    public String getAppIdentifier() throws APKParseException {
        LOGGER.debug("getAppIdentifier()");
        String appIdentifier = null;

        if (manifest != null) {
            List<String> extractedData = AndroidManifestDecoder.getXMLData(manifest, "manifest", "package", false);
            if (extractedData != null && !extractedData.isEmpty()) {
                // If the decoder returns several package values, only the first one is used.
                appIdentifier = extractedData.get(0);
            } else {
                throw new APKParseException("Packagename not found in manifest file");
            }
        } else {
            throw new APKParseException("Manifest not found in apk file");
        }
        return appIdentifier;
    }

    /**
     * Fetches App Version
     *
     */
    public String getAppVersion() throws APKParseException {
        LOGGER.debug("getAppVersion()");
        String appVersion = null;

        if (manifest != null) {
            List<String> extractedData = AndroidManifestDecoder.getXMLData(manifest, "manifest", "versionName", false);
            if (extractedData != null && !extractedData.isEmpty()) {
                // If the decoder returns several versionName values, only the first one is used.
                appVersion = extractedData.get(0);
            } else {
                throw new APKParseException("Version not found in manifest file");
            }
        } else {
            throw new APKParseException("Manifest not found in apk file");
        }
        return appVersion;
    }

}
