/*
 * Keeps the latest node for each device id in a concurrent map and merges those nodes into a JSON
 * file on disk from time to time. The first accepted node schedules a repeating task on a shared
 * timer. Each run of that task, and any explicit commit, loads the stored map, overlays the
 * pending nodes, writes the result back and then drops the written entries from the pending map.
 * commit and task scheduling synchronize on the instance, so one log runs only one write at a
 * time, while updateNode itself takes no lock.
 */
package com.dalvavio.mobilecontrol.easproxy.server.accesslog;

import com.dalvavio.mobilecontrol.easproxy.server.EASProxyInstanceContext;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessLogData;
import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessNode;
import com.dalvavio.mobilecontrol.easproxy.server.util.JsonTools;
import com.dalvavio.mobilecontrol.easproxy.server.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class JsonAccessLog implements AccessLog {
    /**
     * One timer thread serves every instance. It is not a daemon thread, so it keeps running until
     * shutdown cancels it.
     */
    private static final Timer TIMER = new Timer();

    private final Logger logger;
    private Map<String, AccessNode> updatedNodes;
    private File file;
    private TimerTask commitTask;
    private long commitInterval;
    private EASProxyInstanceContext context;

    public JsonAccessLog(final EASProxyInstanceContext context) {
        this.context = context;
        this.logger = LogUtil.createLogger(context, getClass());
        this.file = new File(context.getConfiguration().getAccessLogFile());

        // make sure that the directory exists
        this.file.getParentFile().mkdirs();

        this.updatedNodes = new ConcurrentHashMap<>();
        // The configured interval is in minutes: 5 gives 300000 ms, used as both the first delay
        // and the period. A value of zero or less makes Timer.schedule reject the task with
        // IllegalArgumentException.
        this.commitInterval = 60000L * context.getConfiguration().getAccessLogCommitInterval();
    }

    @Override
    public boolean updateNode(final AccessNode node) {
        String deviceId = node.getDeviceId();

        // A node without a device id is ignored and reported as false. A second node for the same
        // id replaces the pending one, so only the latest node is written.
        if (deviceId != null) {
            updatedNodes.put(deviceId, node);

            // The unlocked check skips the lock in the common case. scheduleCommitTask checks
            // again under the lock, so a single task is scheduled even when threads race here.
            if (commitTask == null) {
                scheduleCommitTask();
            }
            return true;
        } else {
            return false;
        }
    }

    private synchronized void scheduleCommitTask() {
        if (commitTask == null) {
            commitTask = new CommitTask();
            TIMER.schedule(commitTask, commitInterval, commitInterval);
        }
    }

    @Override
    public Collection<AccessNode> getUpdatedNodes() {
        // This is a read-only live view, so it changes as nodes are added and becomes empty after
        // a commit has written them.
        return Collections.unmodifiableCollection(updatedNodes.values());
    }

    /**
     * Cancels the shared timer for all instances. After this, Timer.schedule throws
     * IllegalStateException, so no log can schedule a commit task any more.
     */
    public static void shutdown() {
        TIMER.cancel();
    }

    @Override
    public synchronized void commit() throws AccessLogException {
        AccessLogData fileContent = null;
        logger.info("committing access log");

        if (file.exists()) {
            try {
                fileContent = JsonTools.fromFile(file, AccessLogData.class);
            } catch (Exception e) {
                logger.warn("could not load data from file {} maybe it is corrupted. Creating new access log", file.getAbsolutePath());
                logger.debug("Etacktrace:", e);

                // The unreadable file is kept in the same directory, with a timestamp and an
                // underscore put in front of its name. If the rename fails, the write below
                // replaces the file.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-S");
                File bakFile = new File(file.getParent(), String.format("%s_%s", sdf.format(new Date()), file.getName()));

                if (!file.renameTo(bakFile)) {
                    logger.warn("could not rename file to {}", bakFile.getAbsolutePath());
                }

                file = new File(context.getConfiguration().getAccessLogFile());
            }
        }

        if (fileContent == null) {
            fileContent = new AccessLogData();
        }

        try {
            // Pending nodes replace any stored entry with the same device id before the whole map
            // is written. Once written, they leave the pending map unless a newer node replaced
            // them meanwhile.
            fileContent.putAll(updatedNodes);

            JsonTools.toFile(file, fileContent);
            fileContent.forEach(updatedNodes::remove);
        } catch (Exception e) {
            throw new AccessLogException(String.format("could not save data to file %s", file.getAbsolutePath()), e);
        }
    }

    private class CommitTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread. An empty pending map skips the file read and write.
            // Failures are only logged, because an exception escaping a TimerTask would end the
            // shared timer thread for every instance.
            if (updatedNodes.isEmpty()) {
                return;
            }

            logger.debug("performing automatic commit for access log");
            try {
                commit();
            } catch (AccessLogException e) {
                logger.warn("periodic save of access log failed.", e);
            }
        }
    }
}
