package com.brabelia.dqp.internal.datamgr.impl;

import com.brabelia.common.xa.TransactionContext;
import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Execution;
import com.brabelia.data.api.ExecutionContext;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.language.ICommand;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.query.metadata.QueryMetadataInterface;

import java.util.TimerTask;

/**
 * Per-request connector state, looked up by atomic request message. Queries on an unregistered
 * request return a default instead of failing, except endProcessing.
 */
public interface IConnectorStateManager {

	public abstract void createAndAddRequestState(AtomicRequestMessage request) throws ConnectorException;

	public abstract Execution getExecution(AtomicRequestMessage requestMsg);

	public abstract Execution createExecution(AtomicRequestMessage requestMsg, QueryMetadataInterface queryMetadata) throws ConnectorException;

	public abstract ICommand getTranslatedCommand(AtomicRequestMessage requestMsg);
	
	public abstract int getExecutionMode(AtomicRequestMessage requestMsg);

	/**
	 * When shouldCreate is false, an existing connection or null is returned and none is opened.
	 */
	public abstract Connection getConnection(AtomicRequestMessage requestMsg, boolean shouldCreate) throws ConnectorException;

	public abstract void removeRequestState(AtomicRequestMessage requestMsg);

	public abstract boolean isCancelled(AtomicRequestMessage requestMsg);

	/**
	 * Marks the request cancelled. True means no batch is currently in progress.
	 */
	public abstract boolean setRequestCancelled(AtomicRequestMessage requestMsg);

	/**
	 * Check if the request is still active; useful to flush out any left
	 * over connector requests.
	 * @param requestMsg
	 */
	public abstract boolean isActive(final AtomicRequestMessage requestMsg);
	
	/**
	 * Whether the connector environment still holds value references for this request.
	 */
	public abstract boolean hasValueReferences(final AtomicRequestMessage requestMsg);

	public abstract void addRowsProcessed(AtomicRequestMessage requestMsg, final int rowCnt);
	
	public abstract int getRowsProcessed(AtomicRequestMessage requestMsg);

	public abstract TransactionContext getTransactionContext(AtomicRequestMessage requestMsg);
	
	public abstract ExecutionContext getExecutionContext(AtomicRequestMessage requestMsg);
	
	/**
	 * Start processing. Indicates that the caller intends to do a unit of
	 * processing (a data batch).
	 * @param requestMessage to be processed.
	 * @return true, if processing can go ahead, or false if the request has been cancelled.
	 */
	public abstract boolean startProcessing(AtomicRequestMessage requestMessage);
	
	/**
	 * Completes processing of the message (a data batch).
	 * @param requestMessage thread has finished processing.
	 */
	public abstract void endProcessing(AtomicRequestMessage requestMessage);
	
	/**
	 * Delay in milliseconds before the task runs.
	 */
	public abstract void scheduleTask(final TimerTask task, final long delay);
	
	/**
	 * Shutdown the state manager, release any resources allocated.
	 */
	public abstract void shutdown();

}
