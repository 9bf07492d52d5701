/*
 * Round-trips SMCProfile objects through a Simple XML Persister, writing them to bytes and reading
 * a new object back, and compares what survives. The tests cover profile attributes and meta
 * parameters, sections with plain, list and runtime-permission parameters, replacement of
 * parameters by name, and per-section results inserted into the written XML. Each test builds its
 * own profile; the serializer is the only field.
 */
package com.dalvavio.mobilecontrol.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SMCProfileTest {

    private final Serializer serializer = new Persister();

    /**
     * Writes the profile with the serializer and reads the bytes back as a new SMCProfile, so the
     * assertions see only what the XML form keeps.
     */
    private SMCProfile writeAndRead(SMCProfile profile) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.write(profile, out);
        return serializer.read(SMCProfile.class, new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void profileBuiltLikeTheAdminUiReadsBackWithSectionsAndParameters() throws Exception {
        SMCProfile profile = new SMCProfile("", "uuid-1");
        profile.setIdentifier("id-1");
        profile.setIsContainerProfile(true);
        profile.getMeta().addParameter("version", "2");
        profile.setName("Work (2)");

        // Three sections of different kinds in a fixed order, so the read side can check by index
        // that both the order and the parameter subclasses survive.
        ProfileSection cert = new ProfileSection("certificate", "1", "s-1", "Root");
        cert.addParameter("type", "certificate");
        cert.addParameter(new Parameter("value", "TUlJQw==", false, "b64"));
        ProfileSection appControl = new ProfileSection("applicationControl", "1", "s-2", "App Control");
        AppList blockList = new AppList("blockList", "2");
        blockList.setAppDescriptions(Arrays.asList(new AppDescription("Mail", "com.mail"), new AppDescription("Chat", "com.chat")));
        appControl.addParameter(blockList);
        appControl.addParameter(new AppList("appList", "0"));
        ProfileSection permissions = new ProfileSection("afw_runtime_permissions", "1", "s-3", "SMC Restriction");
        AppRuntimePermissions app = new AppRuntimePermissions("", "com.maps");
        app.setPermissionLocation("1");
        AppRuntimePermissionsList permissionsList = new AppRuntimePermissionsList("afw_runtime_permissions_list", "1");
        permissionsList.setAppRuntimePermissions(new ArrayList<>(Collections.singletonList(app)));
        permissions.addParameter(permissionsList);
        profile.addProfileSection(cert);
        profile.addProfileSection(appControl);
        profile.addProfileSection(permissions);

        SMCProfile read = writeAndRead(profile);

        assertEquals("Work (2)", read.getName());
        assertEquals("id-1", read.getIdentifier());
        assertEquals("uuid-1", read.getUuid());
        assertTrue(read.getIsContainerProfile());
        assertEquals("2", read.getMeta().getParameter("version").getValue());
        assertEquals(3, read.getProfileSections().size());

        ProfileSection readCert = read.getProfileSections().get(0);
        assertEquals("certificate", readCert.getType());
        assertEquals("s-1", readCert.getUuid());
        assertEquals("Root", readCert.getName());
        // The keys come back in the order they were added, type before value.
        assertEquals(Arrays.asList("type", "value"), new ArrayList<>(readCert.getParameters().keySet()));
        assertEquals("TUlJQw==", readCert.getParameterValue("value"));
        // Asking for a name the section never had gives null, not an exception.
        assertNull(readCert.getParameter("password"));

        ProfileSection readAppControl = read.getProfileSections().get(1);
        // The cast works only if the reader restores the AppList subclass rather than a plain
        // Parameter.
        AppList readBlockList = (AppList) readAppControl.getParameter("blockList");
        assertEquals("2", readBlockList.getValue());
        assertEquals("com.chat", readBlockList.getAppDescriptions().get(1).getIdentifier());
        assertEquals("Chat", readBlockList.getAppDescriptions().get(1).getName());
        // a list written without apps reads back without descriptions
        assertNull(((AppList) readAppControl.getParameter("appList")).getAppDescriptions());

        Parameter readPermissions = read.getProfileSections().get(2).getParameter("afw_runtime_permissions_list");
        // Checks the subclass explicitly before the cast below, so a lost type shows up as a
        // failed assertion rather than a ClassCastException.
        assertTrue(readPermissions instanceof AppRuntimePermissionsList);
        AppRuntimePermissions readApp = ((AppRuntimePermissionsList) readPermissions).getAppRuntimePermissions().get(0);
        assertEquals("com.maps", readApp.getIdentifier());
        assertEquals("1", readApp.getPermissionLocation());
    }

    @Test
    public void addingAParameterUnderAnExistingNameReplacesIt() throws Exception {
        SMCProfile profile = new SMCProfile("", "uuid-1");
        profile.getMeta().addParameter("version", "1");
        ProfileSection smenc = new ProfileSection("smencPolicy", "1", "s-1", "SME");
        smenc.addParameter("smc.url", "a");
        smenc.addParameter("mode", "1");
        profile.addProfileSection(smenc);
        SMCProfile read = writeAndRead(profile);

        // The replacements act on the copy that was read back, so they change the maps the reader
        // filled.
        read.getMeta().addParameter("version", "2");
        read.getProfileSections().get(0).addParameter("smc.url", "b");
        SMCProfile again = writeAndRead(read);

        assertEquals(1, again.getMeta().getParameters().size());
        assertEquals("2", again.getMeta().getParameterValue("version"));
        // Adding smc.url again changes its value to b but keeps it ahead of mode instead of moving
        // it to the end.
        assertEquals(Arrays.asList("smc.url", "mode"), new ArrayList<>(again.getProfileSections().get(0).getParameters().keySet()));
        assertEquals("b", again.getProfileSections().get(0).getParameterValue("smc.url"));
    }

    @Test
    public void reportedProfileCarriesEachSectionsResult() throws Exception {
        SMCProfile profile = new SMCProfile("Base (1)", "uuid-1");
        profile.addProfileSection(new ProfileSection("smencPolicy", "1", "s-1", "SME"));
        profile.addProfileSection(new ProfileSection("wifi", "1", "s-2", "Office"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The written XML is edited as text below: the first regex needs section s-1 written as a
        // self-closing element and turns it into an open one that holds a result, and the second
        // adds a deviceTime attribute to the root element. If the written form looks different,
        // the first replace changes nothing and the first assertion fails.
        serializer.write(profile, out);
        // the device answers with the profile it installed, a result added to each section it handled
        String reported = out.toString(StandardCharsets.UTF_8.name())
                .replaceFirst("(<section [^>]*uuid=\"s-1\"[^>]*)/>", "$1><result code=\"0\" message=\"ok\"/></section>")
                .replaceFirst("<smcProfile ", "<smcProfile deviceTime=\"1\" ");

        // Reading must accept the extra deviceTime attribute and result element, which the written
        // form did not carry.
        SMCProfile read = serializer.read(SMCProfile.class, reported);

        // getCode returns an Integer, so the expected value is boxed; section s-2 got no result
        // element and reads back null.
        assertEquals(Integer.valueOf(0), read.getProfileSections().get(0).getResult().getCode());
        assertNull(read.getProfileSections().get(1).getResult());
    }
}
