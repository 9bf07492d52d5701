/*
 * Static helpers for the central import/export screens. One translates tree node labels in place;
 * the other builds a localized completion message showing when an import or export finished. The
 * private constructor keeps the class from being instantiated.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.centralexport.AbstractCentralImportExport;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class ImportExportHelper {
    private ImportExportHelper() {
    }

    /**
     * Depth-first over every node and its children. Only nodes whose type is listed in
     * NEEDS_TRANSLATION are changed, and these must be DefaultTreeNode instances holding a String
     * message key, which is replaced by its localized text.
     */
    public static void localizeTree(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            if (CentralExportService.NEEDS_TRANSLATION.contains(node.getType())) {
                DefaultTreeNode nodeImpl = (DefaultTreeNode) node;
                nodeImpl.setData(Utilities.getLocalizedMessage((String) node.getData()));
            }
            localizeTree(node.getChildren());
        }
    }

    public static String getFinishedMessage(AbstractCentralImportExport entity, String message, LocaleChanger localeChanger) {
        // Uses the locale changer's combined date-and-time pattern and current locale; the
        // formatted finish time becomes the message's first argument.
        DateFormat df = new SimpleDateFormat(localeChanger.getPatternBoth(), localeChanger.getCurrentLocale());
        String finishedAt = df.format(entity.getFinishedAt());
        return Utilities.getLocalizedMessage(message, new String[]{finishedAt});
    }
}
