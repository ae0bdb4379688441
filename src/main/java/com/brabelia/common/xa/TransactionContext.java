package com.brabelia.common.xa;

/**
 * The transaction that a request runs in, by its top-level transaction id.
 */
public class TransactionContext {
	private TransactionID topLevelTxnID;

	public TransactionContext(TransactionID topLevelTxnID) {
		this.topLevelTxnID = topLevelTxnID;
	}

	/**
	 * Returns the id exactly as it was given; it may be null.
	 */
	public TransactionID getTopLevelTxnID() {
		return this.topLevelTxnID;
	}

}
