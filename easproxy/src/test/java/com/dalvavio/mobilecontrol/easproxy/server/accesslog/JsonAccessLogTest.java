/*
 * Checks that a failed commit does not drop pending entries: the log path is put under an ordinary
 * file so the first commit fails, then that file is turned into a directory and a second commit
 * must write the earlier device entry.
 */
package com.dalvavio.mobilecontrol.easproxy.server.accesslog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceContext;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessLogData;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessNode;
import com.dalvavio.mobilecontrol.easproxy.server.util.JsonTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JsonAccessLogTest {

    @Test
    public void commitKeepsPendingNodesWhenTheFileCannotBeWritten() throws Exception {
        File dir = Files.createTempDirectory("accesslog").toFile();
        File parent = new File(dir, "logs");
        // A plain file named logs stands where the log file's parent directory should be.
        assertTrue(parent.createNewFile());
        File file = new File(parent, "access.json");
        // Deep stubs make getConfiguration() return a mock whose getters can be stubbed in turn.
        EASProxyInstanceContext context = mock(EASProxyInstanceContext.class, RETURNS_DEEP_STUBS);
        when(context.getConfiguration().getAccessLogFile()).thenReturn(file.getPath());
        when(context.getConfiguration().getAccessLogCommitInterval()).thenReturn(1);
        JsonAccessLog accessLog = new JsonAccessLog(context);
        accessLog.updateNode(new AccessNode("DEVICE1", "user", "now", "allowed", null, null));

        try {
            accessLog.commit();
            fail("the log file lies under a plain file");
        } catch (AccessLogException e) {
            // expected
        }
        assertTrue(parent.delete());
        assertTrue(parent.mkdir());
        // No updateNode call comes before this commit, so DEVICE1 can only come from the entry
        // kept after the failure.
        accessLog.commit();

        assertTrue(JsonTools.fromFile(file, AccessLogData.class).containsKey("DEVICE1"));
    }
}
