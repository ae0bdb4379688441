package com.brabelia.data.xa.api;

/**
 * The transaction that an XA connection is opened in.
 */
public interface TransactionContext {

	/**
	 * The id of the transaction that the connection is enlisted in.
	 */
	public abstract Object getTransactionId();

}
