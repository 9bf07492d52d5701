/*
 * Checks that LogArchiver's file filter judges a file by its size as well as its age: both files
 * are dated ten days back, and only the one with content passes.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogArchiverTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anOldEmptyLogIsSkippedAndAnOldFilledOneArchived() throws Exception {
        LogArchiver.LogFileFilter filter = new LogArchiver.LogFileFilter(LogArchiver.LOGARCHIVER_LOGFILEPATTERN);
        long tenDaysAgo = System.currentTimeMillis() - 10 * LogArchiver.MILLISECONDS_PER_DAY;
        File empty = dir.newFile("empty.log");
        File filled = dir.newFile("server.log");
        Files.write(filled.toPath(), "started".getBytes("UTF-8"));
        // The dates are set after the write, because writing would reset server.log's modification
        // time.
        empty.setLastModified(tenDaysAgo);
        filled.setLastModified(tenDaysAgo);

        assertFalse(filter.test(empty.toPath()));
        assertTrue(filter.test(filled.toPath()));
    }
}
