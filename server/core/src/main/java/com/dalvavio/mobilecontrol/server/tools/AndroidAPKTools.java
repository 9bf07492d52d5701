/*
 * getAppIdentifier drives the work. readAPK clears the manifest field, readJarStream walks the
 * entries up to the root manifest, and readAndroidManifestStream copies that entry's bytes into
 * the field. AndroidManifestDecoder then pulls the package attribute of the top manifest element
 * from those bytes. The manifest field is the only link between the read and decode steps, so
 * every call on one instance reuses it. Each failure surfaces as an APKParseException.
 */
package com.dalvavio.mobilecontrol.server.tools;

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
 * Reads the binary AndroidManifest.xml out of an APK stream and returns its package name.
 * Instances keep the manifest bytes from the last read, and the field is cleared at the start of each read.
 */
public class AndroidAPKTools {
    private static final Logger logger = Logger.getLogger(AndroidAPKTools.class);

    private byte[] manifest = null;

    private void readAPK(InputStream apkStream) throws APKParseException {
        logger.debug("readAPK()");

        // Reset first so that a manifest from an earlier call cannot be decoded when this stream
        // has none.
        manifest = null;
        readJarStream(apkStream);
    }

    private void readJarStream( InputStream apkStream ) throws APKParseException {
        logger.debug("readJarStream()");

        JarInputStream jarinputstream = null;
        try {
            jarinputstream = new JarInputStream(apkStream);
        } catch(Exception e) {
            throw new APKParseException("Cannot open APK file via JarInputStream ", e);
        }

        JarEntry jarentry = null;
        String entryName;
        try {
            for(jarentry = jarinputstream.getNextJarEntry(); null != jarentry; jarentry = jarinputstream.getNextJarEntry()) {
                entryName = jarentry.getName();

                // The full entry name is compared, ignoring case, so only a top-level
                // AndroidManifest.xml matches, not one inside a folder. Returning right after it
                // leaves later entries unread.
                if (entryName.equalsIgnoreCase("AndroidManifest.xml")) {
                    readAndroidManifestStream(jarinputstream);
                    return;
                } else {
                    jarinputstream.closeEntry();
                }
            }
        } catch(SecurityException e) {
            throw new APKParseException("Cannot read Android Manifest from APK file ", e);
        } catch (IOException e) {
            throw new APKParseException("Cannot read Android Manifest from APK file ", e);
        }
    }

    private void readAndroidManifestStream(InputStream inputstream) throws APKParseException {
        logger.debug("readAndroidManifestStream()");

        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(inputstream);
            // While positioned on an entry, the JarInputStream yields only that entry's bytes and
            // then end-of-stream, so this copies just the binary manifest.
            manifest = IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new APKParseException("Cannot read manifest from APK file", e);
        }
    }

    public String getAppIdentifier(InputStream apkStream)
            throws APKParseException {
        logger.debug("getAppIdentifier()");

        String appIdentifier = null;

        try {
            readAPK(apkStream);

        } catch (APKParseException e) {
            throw new APKParseException("APK could not be read", e);
        }

        // manifest stays null when no matching entry was found.
        if(manifest != null) {

            // multipleStrings is false, so the decoder stops at the first package attribute on the
            // root manifest element and the list holds at most one value.
            List<String> packageName = com.dalvavio.mobilecontrol.server.tools.AndroidManifestDecoder.getXMLData(manifest, "manifest", "package", false);

            if(packageName != null && !packageName.isEmpty()) {
                appIdentifier = packageName.get(0);
            }
            else {
                throw new APKParseException("Packagename not found in manifest file");
            }
        }
        else {
            throw new APKParseException("Manifest not found in apk file");
        }

        return appIdentifier;
    }


}
