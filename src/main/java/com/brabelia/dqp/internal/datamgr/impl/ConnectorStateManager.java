/*
 * Keeps per-request state for one connector in a map keyed by the request id taken from each
 * atomic request message, added by createAndAddRequestState and dropped by removeRequestState.
 * Every lookup builds a fresh AtomicRequestID from the message passed in, so later calls only find
 * the state if that id matches the stored one. Each state opens its connection once and then its
 * execution once, and createExecution opens the connection itself when needed. startProcessing and
 * endProcessing bracket each batch by moving an IDLE/PROCESSING flag that cancellation reads. A
 * Timer is created on first use for scheduled tasks and is discarded by shutdown.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.log.LogManager;
import com.brabelia.common.xa.TransactionContext;
import com.brabelia.data.api.Connection;
import com.brabelia.data.api.Connector;
import com.brabelia.data.api.Execution;
import com.brabelia.data.api.ExecutionContext;
import com.brabelia.data.api.SecurityContext;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.language.IBatchedUpdates;
import com.brabelia.data.language.IBulkInsert;
import com.brabelia.data.language.ICommand;
import com.brabelia.data.language.IProcedure;
import com.brabelia.data.language.IQuery;
import com.brabelia.data.metadata.runtime.RuntimeMetadata;
import com.brabelia.data.xa.api.XAConnector;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.internal.datamgr.ConnectorManager;
import com.brabelia.dqp.internal.datamgr.language.LanguageBridgeFactory;
import com.brabelia.dqp.internal.datamgr.metadata.MetadataFactory;
import com.brabelia.dqp.internal.datamgr.metadata.RuntimeMetadataImpl;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectorStateManager implements IConnectorStateManager {
	/**
	 * A request state is IDLE between batches and PROCESSING while a caller holds a batch between
	 * startProcessing and endProcessing.
	 */
	private static final short IDLE = 0;
	private static final short PROCESSING = 1;

	/**
	 * Holds one request's connection, execution, translated command, cancel flag and row count,
	 * and uses separate locks for the connection, the execution and the processing state, so a
	 * cancel check on stateLock never waits behind a connection being opened.
	 */
	private static class ConnectorRequestState {
		Connection connection;
		private Object connectionLock = new Object();
		SecurityContext securityContext;
		int executionMode;
		Execution execution;
		private Object executionLock = new Object();
		AtomicRequestID requestID;
		AtomicRequestMessage requestMsg;
		ICommand translatedCommand;

		/**
		 * Guards processingState and isCancelled, which are always read and written together under
		 * this lock.
		 */
		Object stateLock = new Object();
		short processingState = IDLE;
		boolean isCancelled = false;

		/**
		 * Running total kept by addRowsProcessed; it is updated without any lock.
		 */
		int rowCount = 0;

		ConnectorRequestState(AtomicRequestMessage requestMessage) {
			this.requestMsg = requestMessage;
			this.requestID = new AtomicRequestID(requestMsg);
		}

		Connection getConnection() {
			synchronized (connectionLock){
				return this.connection;
			}
		}

		/**
		 * Opens the connection on the first call and returns the same one afterwards. If opening
		 * throws, connection stays null, so the next call tries again. The execution context is
		 * also built here, so getExecutionContext returns null until a connection has been
		 * requested.
		 */
		Connection getConnection(Connector connector) throws ConnectorException {
			synchronized (connectionLock) {
				if(this.connection == null){
					try {
						// Result caching is passed as true only when the message asks for the
						// result set cache and the command reports cachable results.
						this.securityContext = new ExecutionContextImpl(requestMsg.getVdbName(), requestMsg.getVdbVersion(), requestMsg.getUserName(), requestMsg.getTrustedPayload(), requestMsg.getExecutionPayload(), 
                                                                                                requestMsg.getConnectionID(), (requestMsg.useResultSetCache() && requestMsg.getCommand().areResultsCachable()), new AtomicRequestID(requestMsg));

						// An XA connection is used only when the request is transactional and the
						// connector supports XA; otherwise a plain connection is taken even inside
						// a transaction.
						if(requestMsg.isTransactional() && connector instanceof XAConnector){
                                                    // The id joins the top-level transaction id and the
                                                    // current thread name, so with a transaction id
                                                    // "tx1" on thread "Worker-3" it is "tx1Worker-3",
                                                    // and the same transaction on another thread gets a
                                                    // different id.
                                                    final String txnID = requestMsg.getTransactionContext().getTopLevelTxnID().asString() + Thread.currentThread().getName();                                                    
                                                    this.connection = ((XAConnector)connector).getXAConnection(this.securityContext, new com.brabelia.data.xa.api.TransactionContext() {
                                                        public Object getTransactionId() {
                                                            return txnID;
                                                        }
                                                    });
                                                    
						} else {
							this.connection = connector.getConnection(this.securityContext);
						}
					} catch (ConnectorException e) {
						// The failure is logged under the CONNECTOR context and then rethrown
						// unchanged to the caller.
						LogManager.logError("CONNECTOR", e, e.getMessage()); //$NON-NLS-1$
						throw e;
					}
				}
				return this.connection;
			}
		}

		Execution getExecution() {
			synchronized(executionLock) {
				return this.execution;
			}
		}

		/**
		 * Builds the execution once under executionLock and returns the same one on later calls.
		 * getConnection runs inside this lock, so executionLock is always taken before
		 * connectionLock. If translation or creation fails, execution stays null and the next call
		 * translates again.
		 */
		Execution createExecution(Connector connector, AtomicRequestMessage aqrMsg, QueryMetadataInterface queryMetadata) throws ConnectorException{
			synchronized (executionLock) {
				if(this.execution == null){
					getConnection(connector);
					try {
						Command command = this.requestMsg.getCommand();
						LanguageBridgeFactory factory = new LanguageBridgeFactory(queryMetadata);
						// The translated command is stored before the execution exists, so
						// getTranslatedCommand can return it even if creating the execution then
						// fails.
						this.translatedCommand = factory.translate(command);
						RuntimeMetadata rmd = new RuntimeMetadataImpl(new MetadataFactory(queryMetadata));

						// choose the connector execution mode matching the command type
						if(this.translatedCommand instanceof IQuery){
							// Queries use mode 0 when the connection's capabilities support it and
							// fall back to mode 5 only when 0 is not supported.
							if(this.connection.getCapabilities().supportsExecutionMode(0)){
								this.executionMode = 0;
							} else if (this.connection.getCapabilities().supportsExecutionMode(5)) {
								this.executionMode = 5;
							}
						} else if(this.translatedCommand instanceof IProcedure){
							this.executionMode = 2;
						} else if(this.translatedCommand instanceof IBatchedUpdates){
							this.executionMode = 3;
						} else if(this.translatedCommand instanceof IBulkInsert){
							this.executionMode = 4;	
						} else {
							this.executionMode = 1;
						}
						this.execution = this.connection.createExecution(this.executionMode, securityContext, rmd);
					} catch (BrabeLiaComponentException e) {
						// Component failures from translation or metadata are wrapped, so callers
						// only have to handle ConnectorException.
						throw new ConnectorException(e);
					}
				}
				return this.execution;
			}
		}

		AtomicRequestMessage getRequestMsg(){
			return this.requestMsg;
		}

		public ICommand getTranslatedCommand() {
			return translatedCommand;
		}

		public int getExecutionMode() {
			return executionMode;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ConnectorRequestState)) {
				return false;
			}

			final ConnectorRequestState connectorRequestState = (ConnectorRequestState) o;

			return requestID.equals(connectorRequestState.requestID);

		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return requestID.hashCode();
		}

		public ExecutionContext getExecutionContext() {
			return this.securityContext;
		}

	}

	ConnectorManager connectorManager;
	
	Connector connector;
	/**
	 * Raw map from AtomicRequestID to ConnectorRequestState; each access except size()
	 * synchronizes on the map itself.
	 */
	private Map requestStates;
    /**
     * Guarded by this object's monitor, which both scheduleTask and shutdown hold.
     */
    private Timer timer;

	public ConnectorStateManager(Connector connector, ConnectorManager connectorManager){
		this.connector = connector;
		this.connectorManager = connectorManager;
		this.requestStates = new HashMap();
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#createAndAddRequestState(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public void createAndAddRequestState(AtomicRequestMessage request) throws ConnectorException {
		AtomicRequestID requestID = new AtomicRequestID(request);
		ConnectorRequestState cState = new ConnectorRequestState(request);
		synchronized(this.requestStates){
			// A second call with an equal id replaces the earlier state, and the old state's
			// connection and execution are no longer reachable here.
			this.requestStates.put(requestID, cState);
		}
	}
	

	/**
	 * Returns null for requests that were never added or were already removed; each caller decides
	 * what null means.
	 */
	private ConnectorRequestState getState(final AtomicRequestMessage msg) {
		synchronized(this.requestStates) {
			return (ConnectorRequestState) this.requestStates.get(new AtomicRequestID(msg));
		}
	}

	/** 
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getExecution(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public Execution getExecution(AtomicRequestMessage requestMsg){
		Execution execution = null;
		ConnectorRequestState cState = getState(requestMsg);
		if(cState != null){
			execution = cState.getExecution();
		} 
		return execution;
	}

	/** 
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#createExecution(com.brabelia.dqp.message.AtomicRequestMessage, com.brabelia.query.metadata.QueryMetadataInterface)
	 */
	public Execution createExecution(AtomicRequestMessage requestMsg, QueryMetadataInterface queryMetadata) throws ConnectorException{
		Execution execution = null;
		ConnectorRequestState cState = getState(requestMsg);
		// Returns null without creating anything when no state is registered for the message.
		if(cState != null){
			execution = cState.createExecution(this.connector, requestMsg, queryMetadata);
		}
		return execution;
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getTranslatedCommand(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public ICommand getTranslatedCommand(final AtomicRequestMessage requestMsg) {
		final ConnectorRequestState cState = getState(requestMsg);
		if (cState != null) {
			return cState.getTranslatedCommand();
		}
		return null;
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getExecutionMode(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public int getExecutionMode(final AtomicRequestMessage requestMsg) {
		final ConnectorRequestState cState = getState(requestMsg);
		if (cState != null) {
			return cState.getExecutionMode();
		}
		// Returns -1 to mark an unknown request.
		return -1;
	}

	/** 
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getConnection(com.brabelia.dqp.message.AtomicRequestMessage, boolean)
	 */
	public Connection getConnection(AtomicRequestMessage requestMsg, boolean shouldCreate) throws ConnectorException {
		Connection connection = null;
		ConnectorRequestState cState = getState(requestMsg);
		if(cState != null){
			// With shouldCreate false no connection is opened, so null comes back until one
			// exists.
			if(shouldCreate){
				connection = cState.getConnection(this.connector);
			} else {
				connection = cState.getConnection();
			}
		}
		return connection;
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#removeRequestState(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public void removeRequestState(AtomicRequestMessage requestMsg) {
		synchronized(this.requestStates){
			// The state and the environment's value references for this id go under one map lock;
			// the connection and execution held by the state are not closed here.
			this.requestStates.remove(new AtomicRequestID(requestMsg));
			ConnectorEnvironmentImpl impl = this.connectorManager.getConnectorEnvironment();
			impl.removeValueReferences(new AtomicRequestID(requestMsg));
		}
	}
	
	public boolean hasValueReferences(AtomicRequestMessage requestMsg) {
		ConnectorEnvironmentImpl impl = this.connectorManager.getConnectorEnvironment();
		return impl.hasValueReferences(new AtomicRequestID(requestMsg));
	}

	/** 
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#isCancelled(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public boolean isCancelled(final AtomicRequestMessage requestMsg) {
		final ConnectorRequestState cState = getState(requestMsg);
		if(cState == null){
			// An unknown or already removed request counts as cancelled, so callers stop working
			// on it.
			return true;
		}
		synchronized (cState.stateLock) {
			return cState.isCancelled;
		}

	}

	/*
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#setRequestCancelled(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public boolean setRequestCancelled(AtomicRequestMessage requestMsg) {
		ConnectorRequestState cState = getState(requestMsg);
		if(cState == null){
			return false;
		}
		// Sets the flag and reports whether no batch was running at that moment; the result is
		// false if a batch is in progress or the request is unknown.
		synchronized (cState.stateLock) {
			cState.isCancelled = true;
			return cState.processingState == IDLE;
		}
	}

	int size() {
		// Reads the map size without taking the map lock.
		return this.requestStates.size();
	}

	/** 
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#isActive(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public boolean isActive(AtomicRequestMessage requestMsg) {
		boolean active = false;
		ConnectorRequestState cState = getState(requestMsg);
		if(cState != null){
			active = true;
		}
		return active;
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#addRowsProcessed(com.brabelia.dqp.message.AtomicRequestMessage, int)
	 */
	public void addRowsProcessed(AtomicRequestMessage requestMsg, int rowCnt) {
		ConnectorRequestState cState = getState(requestMsg);
		if (cState != null) {
			cState.rowCount += rowCnt;
		}
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getRowsProcessed(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public int getRowsProcessed(AtomicRequestMessage requestMsg) {
		ConnectorRequestState cState = getState(requestMsg);
		if (cState != null) {
			return cState.rowCount;
		}
		return 0;
	}

	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getTransactionContext(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public TransactionContext getTransactionContext(AtomicRequestMessage requestMsg) {
		ConnectorRequestState cState = getState(requestMsg);
		if (cState != null) {
			return cState.requestMsg.getTransactionContext();
		}
		return null;
	}
	
	/**
	 * @see com.brabelia.dqp.internal.datamgr.impl.IConnectorStateManager#getExecutionContext(com.brabelia.dqp.message.AtomicRequestMessage)
	 */
	public ExecutionContext getExecutionContext(final AtomicRequestMessage requestMsg) {
		final ConnectorRequestState cState = getState(requestMsg);
		if(cState != null) {
			return cState.getExecutionContext();
		} 
		return null;
	}

	/**
	 * Start processing. Indicates that the caller intends to do a unit of
	 * processing (a data batch).
	 * @param requestMessage to be processed.
	 * @return true, if processing can go ahead, or false if the request has been cancelled.
	 */
	public boolean startProcessing(AtomicRequestMessage requestMessage) {
		ConnectorRequestState cState = getState(requestMessage);
		if (cState == null) {
			return false;
		}
		synchronized (cState.stateLock) {
			// Cancellation is checked first, so a cancelled request returns false even while its
			// batch is still marked PROCESSING.
			if (cState.isCancelled) {
				return false;
			}
			// Calling startProcessing twice without endProcessing in between throws instead of
			// returning false.
			if (cState.processingState == PROCESSING) {
				throw new IllegalStateException(DQPPlugin.Util.getString("ConnectorStateManager.invalid_state_1", requestMessage.getRequestID())); //$NON-NLS-1$
			} else if (cState.processingState == IDLE) {
				cState.processingState = PROCESSING;
				return true;
			} else {
				throw new IllegalStateException(DQPPlugin.Util.getString("ConnectorStateManager.invalid_state_2", requestMessage.getRequestID())); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Completes processing of the message (a data batch).
	 * @param requestMessage thread has finished processing.
	 */
	public void endProcessing(AtomicRequestMessage requestMessage) {
		// Unlike startProcessing, an unknown request is an error here, so endProcessing must
		// follow a successful startProcessing while the state is still registered.
		ConnectorRequestState cState = getState(requestMessage);
		if (cState == null) {
			throw new IllegalStateException(DQPPlugin.Util.getString("ConnectorStateManager.invalid_state_3", requestMessage.getRequestID())); //$NON-NLS-1$
		}
		synchronized (cState.stateLock) {
			if (cState.processingState == IDLE) {
				throw new IllegalStateException(DQPPlugin.Util.getString("ConnectorStateManager.invalid_state_4", requestMessage.getRequestID())); //$NON-NLS-1$
			} else if (cState.processingState == PROCESSING) {
				// The cancel flag is left as it is, so the next startProcessing returns false if a
				// cancel arrived during the batch.
				cState.processingState = IDLE;
			} else {
				throw new IllegalStateException(DQPPlugin.Util.getString("ConnectorStateManager.invalid_state_5", requestMessage.getRequestID())); //$NON-NLS-1$
			}
		}
	}
	
    /**
     * The timer and its background thread are created only when the first task is scheduled; a
     * call after shutdown creates a new timer.
     */
    public void scheduleTask(TimerTask task, long delay) {
        synchronized (this) {
            if (this.timer == null) {
                this.timer = new Timer();
            }

            this.timer.schedule(task, delay);
        }
    }

    /**
     * Cancelling the timer drops tasks that have not yet run, and clearing the field lets
     * scheduleTask start over later.
     */
    public synchronized void shutdown() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }    
    

}
