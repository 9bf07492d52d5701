package com.dalvavio.mobilecontrol.server.adminui.messages;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.PropertyResourceBundle;

/**
 * The admin UI's bundle as the tests find it: the war holds it in WEB-INF/classes, the test classpath does not, so
 * ResourceBundle finds this class of the bundle's name, which reads the admin UI's properties file.
 */
public class messages extends PropertyResourceBundle {

    public messages() throws IOException {
        super(read());
    }

    private static Reader read() throws IOException {
        return Files.newBufferedReader(Paths.get(
                "../010_adminui/src/main/resources/com/dalvavio/mobilecontrol/server/adminui/messages/messages.properties"),
                StandardCharsets.ISO_8859_1);
    }
}
