package com.dalvavio.mobilecontrol.easproxy.server.accesslog;

import com.dalvavio.mobilecontrol.easproxy.server.accesslog.model.AccessNode;

import java.util.Collection;

/**
 * The interface of an AccessLog.
 * <p>
 * An accessLog saves every connecting node (device). Node updates can happen concurrent (multiple devices), a commit
 * writes the access log to persistent storage.
 */
public interface AccessLog {
    /**
     * Notify the access log about an update of an node.
     *
     * @param node The node to add or update.
     * @return True if the node was added or updated, otherwise false.
     */
    boolean updateNode(AccessNode node);

    /**
     * Returns all nodes which where added since the last commit.
     *
     * @return An collection of all nodes which were added since the last commit
     */
    Collection<AccessNode> getUpdatedNodes();

    /**
     * Save the access log data to persistent storage.
     *
     * @throws AccessLogException thrown if the data could not be committed.
     */
    void commit() throws AccessLogException;
}
