/*
 * Tests the request-state bookkeeping of ConnectorStateManager against StubConnector, which counts
 * the connections it opens and can be told to fail once. JUnit builds a fresh instance per test,
 * so each test gets new fields: one ConnectorManager whose environment holds value references, a
 * connector supporting mode 0 and a query request r1 from node 1. The tests cover request keys,
 * defaults for unregistered requests, lazy and XA connections, failure logging, execution modes
 * and translation, batch order, cancelling, row counts, contexts, value references and the timer.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import static org.junit.Assert.*;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.common.xa.TransactionContext;
import com.brabelia.common.xa.TransactionID;
import com.brabelia.data.api.Connection;
import com.brabelia.data.exception.ConnectorException;
import com.brabelia.data.language.IBatchedUpdates;
import com.brabelia.data.language.IBulkInsert;
import com.brabelia.data.language.ICommand;
import com.brabelia.data.language.IProcedure;
import com.brabelia.data.language.IQuery;
import com.brabelia.dqp.internal.datamgr.ConnectorManager;
import com.brabelia.dqp.message.AtomicRequestMessage;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.stubs.StubConnection;
import com.brabelia.stubs.StubConnector;
import com.brabelia.stubs.StubXAConnector;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Tests of ConnectorStateManager, on the stand-in connector.
 */
public class ConnectorStateManagerTest {
	/**
	 * Shared by the main manager and every manager built in assertExecution, so all of them see
	 * one environment.
	 */
	private ConnectorManager connectorManager = new ConnectorManager();
	/**
	 * connections counts successful opens only, which the tests use to prove a connection was
	 * opened once or not at all.
	 */
	private StubConnector connector = new StubConnector(new int[] {0});
	private ConnectorStateManager stateManager = new ConnectorStateManager(this.connector, this.connectorManager);
	/**
	 * Any other message with request ID r1 and node 1 addresses this same state.
	 */
	private AtomicRequestMessage request = message("r1", 1, Command.TYPE_QUERY, null);
	private QueryMetadataInterface metadata = new QueryMetadataInterface() {};

	/**
	 * Every message gets the same VDB, user and connection values and useResultSetCache true; only
	 * ids, command kind and transaction vary.
	 */
	private static AtomicRequestMessage message(String requestID, int nodeID, int commandType, TransactionContext transactionContext) {
		return new AtomicRequestMessage(requestID, nodeID, "vdb", "1", "user", "connection", null, null, true, new Command(commandType), transactionContext);
	}

	private static TransactionContext transaction() {
		return new TransactionContext(new TransactionID("T1"));
	}

	/**
	 * Checks both the exception type and its exact message, so a change to these sentences must be
	 * matched here.
	 */
	private static void assertThrowsSentence(String sentence, ThrowingRunnable call) {
		assertEquals(sentence, assertThrows(IllegalStateException.class, call).getMessage());
	}

	@Test
	public void testRequestRegistry() throws Exception {
		// Same ids as r1 with another command kind; it must hit r1's state, since the key ignores
		// the command.
		AtomicRequestMessage sameIDs = message("r1", 1, Command.TYPE_UPDATE, null);
		// Same request ID on node 2: a separate request.
		AtomicRequestMessage otherNode = message("r1", 2, Command.TYPE_QUERY, null);
		this.stateManager.createAndAddRequestState(this.request);
		assertTrue(this.stateManager.isActive(sameIDs));
		assertFalse(this.stateManager.isActive(otherNode));
		this.stateManager.createAndAddRequestState(otherNode);
		// Rows added through sameIDs land on r1's counter: 3 for r1, 0 for node 2's new state.
		this.stateManager.addRowsProcessed(sameIDs, 3);
		assertEquals(3, this.stateManager.getRowsProcessed(this.request));
		assertEquals(0, this.stateManager.getRowsProcessed(otherNode));
		this.stateManager.removeRequestState(sameIDs);
		assertFalse(this.stateManager.isActive(this.request));
		assertTrue(this.stateManager.isActive(otherNode));
	}

	@Test
	public void testRequestWithNoStateGivesDefaults() throws Exception {
		// Though r9 carries a transaction, it has no state, so every query below must give its
		// default, even getTransactionContext.
		AtomicRequestMessage unknown = message("r9", 1, Command.TYPE_QUERY, transaction());
		assertNull(this.stateManager.getExecution(unknown));
		assertNull(this.stateManager.createExecution(unknown, this.metadata));
		assertNull(this.stateManager.getTranslatedCommand(unknown));
		assertNull(this.stateManager.getConnection(unknown, true));
		assertNull(this.stateManager.getTransactionContext(unknown));
		assertNull(this.stateManager.getExecutionContext(unknown));
		assertEquals(-1, this.stateManager.getExecutionMode(unknown));
		assertEquals(0, this.stateManager.getRowsProcessed(unknown));
		assertTrue(this.stateManager.isCancelled(unknown));
		assertFalse(this.stateManager.setRequestCancelled(unknown));
		assertFalse(this.stateManager.startProcessing(unknown));
		// Ending a batch is the only call here that throws for a missing state instead of
		// returning a default.
		assertThrowsSentence("Request r9 has no connector state, so it has no batch to end.", () -> this.stateManager.endProcessing(unknown));
		// Asking with create true opened nothing, since there was no state to hold a connection.
		assertEquals(0, this.connector.connections);
	}

	@Test
	public void testConnectionIsOpenedOnce() throws Exception {
		this.stateManager.createAndAddRequestState(this.request);
		// With create false nothing is opened; later calls return the first connection, and the
		// connector counts one open.
		assertNull(this.stateManager.getConnection(this.request, false));
		Connection connection = this.stateManager.getConnection(this.request, true);
		assertSame(connection, this.stateManager.getConnection(this.request, true));
		assertSame(connection, this.stateManager.getConnection(this.request, false));
		assertEquals(1, this.connector.connections);
	}

	@Test
	public void testTransactionalRequestGetsXAConnectionOnlyFromXAConnector() throws Exception {
		AtomicRequestMessage transactional = message("r1", 1, Command.TYPE_QUERY, transaction());
		StubXAConnector xaConnector = new StubXAConnector(new int[] {0});
		ConnectorStateManager xaStateManager = new ConnectorStateManager(xaConnector, this.connectorManager);
		xaStateManager.createAndAddRequestState(transactional);
		assertNotNull(xaStateManager.getConnection(transactional, true));
		// The expected connector-side id is the request's T1 followed by the calling thread's
		// name.
		assertEquals("T1" + Thread.currentThread().getName(), xaConnector.transactionId);

		// The same transactional request on a plain connector still gets a connection through
		// getConnection.
		this.stateManager.createAndAddRequestState(transactional);
		assertNotNull(this.stateManager.getConnection(transactional, true));
		assertEquals(1, this.connector.connections);
	}

	@Test
	public void testConnectorFailureIsLoggedRethrownAndRetried() throws Exception {
		// Keeps the Throwable of the last record published to the CONNECTOR logger.
		final Throwable[] logged = new Throwable[1];
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged[0] = record.getThrown();
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger("CONNECTOR");
		logger.addHandler(handler);
		logger.setUseParentHandlers(false);
		this.stateManager.createAndAddRequestState(this.request);
		// Only the next call fails; the stub clears the flag before throwing.
		this.connector.failNextCall();
		ConnectorException e = assertThrows(ConnectorException.class, () -> this.stateManager.getConnection(this.request, true));
		// The logger is restored before the assertions, so a failing check does not leave it
		// altered for later tests.
		logger.removeHandler(handler);
		logger.setUseParentHandlers(true);
		assertSame(e, logged[0]);
		// The failed open leaves no connection behind, and the retry with create true succeeds as
		// the only counted open.
		assertNull(this.stateManager.getConnection(this.request, false));
		assertNotNull(this.stateManager.getConnection(this.request, true));
		assertEquals(1, this.connector.connections);
	}

	@Test
	public void testExecutionModeFollowsCommandKind() throws Exception {
		// Modes {0,5} support 0, so a query gets 0; {5} has only 5, so 5; {1} has neither, and 0
		// is expected. With no supported modes, procedure gets 2, batched update 3, bulk insert 4
		// and update 1.
		assertExecution(new int[] {0, 5}, Command.TYPE_QUERY, 0, IQuery.class);
		assertExecution(new int[] {5}, Command.TYPE_QUERY, 5, IQuery.class);
		assertExecution(new int[] {1}, Command.TYPE_QUERY, 0, IQuery.class);
		assertExecution(new int[0], Command.TYPE_STORED_PROCEDURE, 2, IProcedure.class);
		assertExecution(new int[0], Command.TYPE_BATCHED_UPDATE, 3, IBatchedUpdates.class);
		assertExecution(new int[0], Command.TYPE_BULK_INSERT, 4, IBulkInsert.class);
		// ICommand matches any translation, so this case checks only that an update translates at
		// all.
		assertExecution(new int[0], Command.TYPE_UPDATE, 1, ICommand.class);
	}

	private void assertExecution(int[] modes, int commandType, int mode, Class kind) throws Exception {
		// A new manager per case, since each needs its own connector modes and r1 is reused.
		ConnectorStateManager manager = new ConnectorStateManager(new StubConnector(modes), this.connectorManager);
		AtomicRequestMessage msg = message("r1", 1, commandType, null);
		manager.createAndAddRequestState(msg);
		// No getConnection call comes first, so createExecution opens the connection itself.
		StubConnection.StubExecution execution = (StubConnection.StubExecution) manager.createExecution(msg, this.metadata);
		assertEquals(mode, execution.mode);
		assertSame(manager.getExecutionContext(msg), execution.context);
		// A second call returns the stored execution instead of creating another.
		assertSame(execution, manager.createExecution(msg, this.metadata));
		assertSame(execution, manager.getExecution(msg));
		assertEquals(mode, manager.getExecutionMode(msg));
		assertTrue(kind.isInstance(manager.getTranslatedCommand(msg)));
	}

	@Test
	public void testUntranslatableCommandGivesConnectorException() throws Exception {
		// Type 0 is none of Command's kinds, so translation fails.
		AtomicRequestMessage msg = message("r1", 1, 0, null);
		this.stateManager.createAndAddRequestState(msg);
		ConnectorException e = assertThrows(ConnectorException.class, () -> this.stateManager.createExecution(msg, this.metadata));
		assertTrue(e.getCause() instanceof BrabeLiaComponentException);
		assertNull(this.stateManager.getExecution(msg));
	}

	@Test
	public void testBatchesStartAndEndInTurn() throws Exception {
		this.stateManager.createAndAddRequestState(this.request);
		// Start and end must alternate: a second start throws, an end when idle throws, and after
		// a full pair another start succeeds.
		assertTrue(this.stateManager.startProcessing(this.request));
		assertThrowsSentence("Request r1 is already processing a batch, so it cannot start another.", () -> this.stateManager.startProcessing(this.request));
		this.stateManager.endProcessing(this.request);
		assertThrowsSentence("Request r1 is idle, so it has no batch to end.", () -> this.stateManager.endProcessing(this.request));
		assertTrue(this.stateManager.startProcessing(this.request));
	}

	@Test
	public void testCancel() throws Exception {
		this.stateManager.createAndAddRequestState(this.request);
		this.stateManager.startProcessing(this.request);
		// While a batch runs the request is not cancelled and cancelling is refused.
		assertFalse(this.stateManager.isCancelled(this.request));
		assertFalse(this.stateManager.setRequestCancelled(this.request));
		this.stateManager.endProcessing(this.request);
		// Once idle, cancelling succeeds, the flag stays set and no new batch may start.
		assertTrue(this.stateManager.setRequestCancelled(this.request));
		assertTrue(this.stateManager.isCancelled(this.request));
		assertFalse(this.stateManager.startProcessing(this.request));
	}

	@Test
	public void testRowsProcessedAddUp() throws Exception {
		// Rows added before the state exists are dropped: 2 + 3 gives 5, not 9.
		this.stateManager.addRowsProcessed(this.request, 4);
		this.stateManager.createAndAddRequestState(this.request);
		this.stateManager.addRowsProcessed(this.request, 2);
		this.stateManager.addRowsProcessed(this.request, 3);
		assertEquals(5, this.stateManager.getRowsProcessed(this.request));
	}

	@Test
	public void testContexts() throws Exception {
		AtomicRequestMessage transactional = message("r1", 1, Command.TYPE_QUERY, transaction());
		this.stateManager.createAndAddRequestState(transactional);
		// The same transaction object the message carries.
		assertSame(transactional.getTransactionContext(), this.stateManager.getTransactionContext(transactional));
		// The execution context exists only once a connection is opened, and it is the context
		// that connection received.
		assertNull(this.stateManager.getExecutionContext(transactional));
		StubConnection connection = (StubConnection) this.stateManager.getConnection(transactional, true);
		assertNotNull(connection.context);
		assertSame(connection.context, this.stateManager.getExecutionContext(transactional));
	}

	@Test
	public void testValueReferencesGoWithTheirRequest() throws Exception {
		AtomicRequestMessage other = message("r2", 1, Command.TYPE_QUERY, null);
		this.stateManager.createAndAddRequestState(this.request);
		this.stateManager.createAndAddRequestState(other);
		assertFalse(this.stateManager.hasValueReferences(this.request));
		// References go straight into the shared environment, keyed by an AtomicRequestID built
		// from each message.
		this.connectorManager.getConnectorEnvironment().addValueReference(new AtomicRequestID(this.request), "value");
		this.connectorManager.getConnectorEnvironment().addValueReference(new AtomicRequestID(other), "value");
		assertTrue(this.stateManager.hasValueReferences(this.request));
		// Removing r1's state also clears r1's references, while r2's stay.
		this.stateManager.removeRequestState(this.request);
		assertFalse(this.stateManager.hasValueReferences(this.request));
		assertTrue(this.stateManager.hasValueReferences(other));
	}

	@Test
	public void testTimer() throws Exception {
		CountDownLatch first = new CountDownLatch(1);
		this.stateManager.scheduleTask(countDown(first), 10);
		assertTrue(first.await(5, TimeUnit.SECONDS));
		CountDownLatch dropped = new CountDownLatch(1);
		// Still pending at shutdown, so it must never run, checked for twice its delay.
		this.stateManager.scheduleTask(countDown(dropped), 200);
		this.stateManager.shutdown();
		assertFalse(dropped.await(400, TimeUnit.MILLISECONDS));
		CountDownLatch again = new CountDownLatch(1);
		// Scheduling still works after shutdown.
		this.stateManager.scheduleTask(countDown(again), 10);
		assertTrue(again.await(5, TimeUnit.SECONDS));
		this.stateManager.shutdown();
	}

	/**
	 * Lets a test wait, with a timeout, until the task has run.
	 */
	private static TimerTask countDown(final CountDownLatch latch) {
		return new TimerTask() {
			public void run() {
				latch.countDown();
			}
		};
	}

}
