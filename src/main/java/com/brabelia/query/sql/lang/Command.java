package com.brabelia.query.sql.lang;

/**
 * A command of the engine, of one of the kinds below.
 */
public class Command {
	/**
	 * Types start at 1. Zero or any other value still builds a Command, but LanguageBridgeFactory
	 * cannot translate it.
	 */
	public static final int TYPE_QUERY = 1;
	/** An insert, update or delete. */
	public static final int TYPE_UPDATE = 2;
	public static final int TYPE_STORED_PROCEDURE = 3;
	public static final int TYPE_BATCHED_UPDATE = 4;
	public static final int TYPE_BULK_INSERT = 5;

	private int type;

	public Command(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Only the results of a query may be cached.
	 */
	public boolean areResultsCachable() {
		return this.type == TYPE_QUERY;
	}

}
