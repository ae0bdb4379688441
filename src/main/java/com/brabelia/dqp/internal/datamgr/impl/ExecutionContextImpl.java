/*
 * Carries one request's VDB name and version, user, payloads, connection id, cache flag and
 * AtomicRequestID; it implements SecurityContext, so it can be passed to Connector.getConnection,
 * and its constructor stores each argument as given.
 */
package com.brabelia.dqp.internal.datamgr.impl;

import com.brabelia.data.api.SecurityContext;

import java.io.Serializable;

/**
 * The context that a connector is given for one request.
 */
public class ExecutionContextImpl implements SecurityContext {
	private String vdbName;
	private String vdbVersion;
	private String userName;
	private Serializable trustedPayload;
	private Serializable executionPayload;
	private String connectionID;
	private boolean useResultSetCache;
	/**
	 * Equal for any two messages with the same request ID and node ID, whatever their command.
	 */
	private AtomicRequestID requestID;

	public ExecutionContextImpl(String vdbName, String vdbVersion, String userName, Serializable trustedPayload, Serializable executionPayload,
			String connectionID, boolean useResultSetCache, AtomicRequestID requestID) {
		this.vdbName = vdbName;
		this.vdbVersion = vdbVersion;
		this.userName = userName;
		this.trustedPayload = trustedPayload;
		this.executionPayload = executionPayload;
		this.connectionID = connectionID;
		this.useResultSetCache = useResultSetCache;
		this.requestID = requestID;
	}

}
