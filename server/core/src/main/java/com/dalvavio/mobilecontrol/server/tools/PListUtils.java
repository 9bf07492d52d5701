package com.dalvavio.mobilecontrol.server.tools;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import org.jboss.logging.Logger;

/**
 * Utility class for plist files.
 *
 *
 */
public class PListUtils {

    private static Logger logger = Logger.getLogger(PListUtils.class);

    private PListUtils() {}

    /**
     * Checks the validity of a plist based configuration file.
     * @param data
     * @return boolean valid or not
     */
    public static boolean isValidPlist(final byte[] data) {
        try {
            byte[] unsignedData = SignatureTools.stripSignature(data);
            NSObject content = PropertyListParser.parse(unsignedData);

            if (content instanceof NSDictionary) {
                return true;
            } else {
                logger.error("no dictionary on root level");
                return false;
            }

        } catch (Exception e) {
            logger.error("could not read plist format", e);
            return false;
        }

    }

}
