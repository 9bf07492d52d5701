/*
 * Tests previewData on import text in the form name;identifier;url, with one header line. In the
 * first file, two rows share the name Mail, so the import is not valid and one entry is counted as
 * invalid. The same page object then previews a file with distinct names and must report it valid.
 * This shows that the earlier result does not carry over.
 */
package com.dalvavio.mobilecontrol.server.adminui.appreputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.jboss.logging.Logger;
import org.junit.Test;

/** An app list import file with a bad entry cannot be imported; a clean one can. */
public class AppReputationModelManagerTest {

    @Test
    public void aFileWithADuplicateNameIsNotImportable() throws Exception {
        AppReputationModelManager page = page();
        // The two rows differ in identifier and url and match only in name. A count of 1 means
        // that one of the pair is flagged.
        page.previewData(("name;identifier;url\nMail;com.example.mail;https://example.com/mail\nMail;com.example.other;https://example.com/other\n")
                .getBytes(StandardCharsets.UTF_8));
        assertFalse(page.isAppReputationImportValid());
        assertEquals(1, page.getInvalidAppReputationImportEntriesCount());

        // Reuses the page, so this check also covers resetting the state left by the invalid
        // preview.
        page.previewData(("name;identifier;url\nMail;com.example.mail;https://example.com/mail\nMaps;com.example.maps;https://example.com/maps\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(page.isAppReputationImportValid());
    }

    /**
     * The session is set to android. The fields are filled through reflection because nothing
     * injects them here.
     */
    private static AppReputationModelManager page() throws Exception {
        SessionInformation session = new SessionInformation();
        session.setPlatform(OsPlatform.android);
        AppReputationModelManager page = new AppReputationModelManager();
        set(page, "sessionInformation", session);
        set(page, "logger", Logger.getLogger(AppReputationModelManager.class));
        return page;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared by AppReputationModelManager itself can be found this way;
        // inherited fields are not.
        Field field = AppReputationModelManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
