package com.brabelia.dqp.internal.datamgr.impl;

import com.brabelia.dqp.message.AtomicRequestMessage;

/**
 * Identifies an atomic request by its request ID and the node that sent it.
 */
public class AtomicRequestID {
	private String requestID;
	private int nodeID;

	public AtomicRequestID(AtomicRequestMessage message) {
		this.requestID = message.getRequestID();
		this.nodeID = message.getNodeID();
	}

	/**
	 * Two IDs are equal only when both the request ID and the node ID match. The same request ID
	 * sent from two nodes gives two keys.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AtomicRequestID)) {
			return false;
		}
		AtomicRequestID other = (AtomicRequestID) o;
		return this.nodeID == other.nodeID && this.requestID.equals(other.requestID);
	}

	public int hashCode() {
		// Throws NullPointerException when the request ID is null.
		return this.requestID.hashCode() * 31 + this.nodeID;
	}

}
