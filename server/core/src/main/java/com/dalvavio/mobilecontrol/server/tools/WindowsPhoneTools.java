/*
 * Returns the last path segment of a URL, such as a file name, or null.
 */
package com.dalvavio.mobilecontrol.server.tools;

public class WindowsPhoneTools {

    public static String extractWinPhoneIdentifierFromUrl(String fileUrl) {

        if (fileUrl == null) {
            return null;
        }

        String[] splitted = fileUrl.split("/");

        // split drops trailing empty strings, so apps/app.xap and apps/app.xap/ both give app.xap;
        // empty input yields one empty segment and returns null.
        if ((splitted[splitted.length - 1] == null) || (splitted[splitted.length - 1].isEmpty())) {
            return null;
        }

        return splitted[splitted.length - 1];
    }

}
