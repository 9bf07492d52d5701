/*
 * Drives ExpiryWorker from the scheduler. On the master cluster node it calls processBatch with
 * pages 0, 1, 2 and so on until a call reports that no customers are left; ExpiryWorker starts a
 * new transaction for each call.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.expiryhandling;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.io.Serializable;

import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ExpiryWorkerController implements Serializable {
    private static final long serialVersionUID = -1723455138815436816L;

    private static final Logger LOGGER = Logger.getLogger(ExpiryWorkerController.class);

    @Inject
    private ExpiryWorker expiryWorker;
    @Inject
    private ClusterNodeController cnc;

    /**
     * The method used by the scheduler task to execute the implementation
     */
    public void doWork() {
		LOGGER.info("Starting maintenance process to detect expirations (batch size : "+ExpiryWorker.BATCH_MAX_RESULT+")");

		// Non-master nodes return here after the first log line, so only the master node performs
		// the scan.
		if (!cnc.isMasterNode()) {
			return;
		}
		
		LOGGER.debug("Starting maintenance process to detect expirations");
		// start at page 0
		int page = 0;
		//process batches of customers
		while(!expiryWorker.processBatch(page++)) {
			//all work is done in processBatch
		} 
		// page is incremented once past the final empty call, so page-1 is the number of non-empty
		// batches. With no customers at all it logs 0.
		LOGGER.info("maintenance process to detect expirations finished. Processed batches="+(page-1));
	}
}
