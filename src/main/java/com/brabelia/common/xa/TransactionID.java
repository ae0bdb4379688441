package com.brabelia.common.xa;

/**
 * The id of a transaction.
 */
public class TransactionID {
	private String id;

	public TransactionID(String id) {
		this.id = id;
	}

	/**
	 * Returns the string exactly as it was given; it may be null.
	 */
	public String asString() {
		return this.id;
	}

}
