/*
 * Turns an engine Command into an empty object of the connector-language interface that matches
 * its kind, so a connector can tell the kinds apart by type; the object carries nothing else from
 * the command.
 */
package com.brabelia.dqp.internal.datamgr.language;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.data.language.IBatchedUpdates;
import com.brabelia.data.language.IBulkInsert;
import com.brabelia.data.language.ICommand;
import com.brabelia.data.language.IProcedure;
import com.brabelia.data.language.IQuery;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Command;

/**
 * Translates the engine's commands into the connector language.
 */
public class LanguageBridgeFactory {
	private QueryMetadataInterface metadata;

	static class QueryImpl implements IQuery {
	}

	static class ProcedureImpl implements IProcedure {
	}

	static class BatchedUpdatesImpl implements IBatchedUpdates {
	}

	static class BulkInsertImpl implements IBulkInsert {
	}

	/** An insert, update or delete. */
	static class UpdateImpl implements ICommand {
	}

	public LanguageBridgeFactory(QueryMetadataInterface metadata) {
		this.metadata = metadata;
	}

	/**
	 * Chooses by type alone: a Command made with TYPE_BATCHED_UPDATE, 4, yields a
	 * BatchedUpdatesImpl; any other value, such as 0, throws, and the state manager then stores no
	 * execution.
	 */
	public ICommand translate(Command command) throws BrabeLiaComponentException {
		switch (command.getType()) {
			case Command.TYPE_QUERY:
				return new QueryImpl();
			case Command.TYPE_UPDATE:
				// Updates have no narrower interface, so their translation matches none of IQuery,
				// IProcedure, IBatchedUpdates or IBulkInsert.
				return new UpdateImpl();
			case Command.TYPE_STORED_PROCEDURE:
				return new ProcedureImpl();
			case Command.TYPE_BATCHED_UPDATE:
				return new BatchedUpdatesImpl();
			case Command.TYPE_BULK_INSERT:
				return new BulkInsertImpl();
			default:
				throw new BrabeLiaComponentException("Cannot translate a command of type " + command.getType()); //$NON-NLS-1$
		}
	}

}
