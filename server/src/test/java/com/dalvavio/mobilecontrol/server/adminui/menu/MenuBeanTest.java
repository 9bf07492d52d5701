package com.dalvavio.mobilecontrol.server.adminui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The menu of the admin UI's page template. */
public class MenuBeanTest {

    // the audit log's menu entry calls the menu bean's action, which leads to the audit log page
    @Test
    public void theAuditLogEntryOpensTheAuditLog() throws Exception {
        String template = new String(Files.readAllBytes(Paths.get(
                "adminui/src/main/webapp/WEB-INF/template.xhtml")), StandardCharsets.UTF_8);
        Matcher entry = Pattern.compile("<p:menuitem value=\"#\\{msgs\\.menu_auditlog\\}\" action=\"#\\{menuBean\\.(\\w+)\\}\"")
                .matcher(template);
        assertTrue(entry.find());

        assertEquals("/content/audit/showAuditLog.xhtml?faces-redirect=true",
                MenuBean.class.getMethod(entry.group(1)).invoke(new MenuBean()));
    }
}
