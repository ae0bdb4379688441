/*
 * Drives one query request through its connector state and prints what the manager reports: the
 * state is registered, a connection opened, an execution created, ten rows counted in one batch,
 * the request cancelled while idle, and its state removed from a timer task before the manager
 * shuts down.
 */
package com.brabelia.example;

import com.brabelia.dqp.internal.datamgr.ConnectorManager;
import com.brabelia.dqp.internal.datamgr.impl.ConnectorStateManager;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.stubs.StubConnector;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * One query request through a ConnectorStateManager, on the stand-in connector.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final ConnectorStateManager stateManager = new ConnectorStateManager(new StubConnector(new int[] {0}), new ConnectorManager());
		final AtomicRequestMessage request = new AtomicRequestMessage("request-1", 1, "vdb", "1", "user", "connection-1", null, null, false, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				new Command(Command.TYPE_QUERY), null);
		// State must be registered first, because a request without state gets no connection, no
		// execution and mode -1.
		stateManager.createAndAddRequestState(request);
		System.out.println("connection opened: " + (stateManager.getConnection(request, true) != null)); //$NON-NLS-1$
		stateManager.createExecution(request, new QueryMetadataInterface() {});
		System.out.println("execution mode: " + stateManager.getExecutionMode(request)); //$NON-NLS-1$
		stateManager.startProcessing(request);
		stateManager.addRowsProcessed(request, 10);
		stateManager.endProcessing(request);
		System.out.println("rows processed: " + stateManager.getRowsProcessed(request)); //$NON-NLS-1$
		// Cancelling succeeds here only because endProcessing has closed the batch; while a batch
		// runs it is refused.
		System.out.println("cancelled while idle: " + stateManager.setRequestCancelled(request)); //$NON-NLS-1$
		System.out.println("active before the task: " + stateManager.isActive(request)); //$NON-NLS-1$
		final CountDownLatch removed = new CountDownLatch(1);
		stateManager.scheduleTask(new TimerTask() {
			public void run() {
				stateManager.removeRequestState(request);
				removed.countDown();
			}
		}, 100);
		// The task runs on the manager's timer, so main waits for it; otherwise the last check
		// could run before the removal and shutdown could drop the pending task.
		removed.await();
		System.out.println("active after the task: " + stateManager.isActive(request)); //$NON-NLS-1$
		stateManager.shutdown();
	}

}
