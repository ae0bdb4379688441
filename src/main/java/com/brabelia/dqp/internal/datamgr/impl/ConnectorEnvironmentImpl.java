package com.brabelia.dqp.internal.datamgr.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connector environment: holds the values handed out for each request until its state is removed.
 */
public class ConnectorEnvironmentImpl {
	/**
	 * Keyed by AtomicRequestID. A key stays until removeValueReferences is called, even if it
	 * holds a single value.
	 */
	private Map valueReferences = new HashMap();

	public synchronized void addValueReference(AtomicRequestID requestID, Object value) {
		List values = (List) this.valueReferences.get(requestID);
		if (values == null) {
			values = new ArrayList();
			this.valueReferences.put(requestID, values);
		}
		values.add(value);
	}

	/**
	 * Returns true once any value has been added, until the request's references are removed.
	 */
	public synchronized boolean hasValueReferences(AtomicRequestID requestID) {
		return this.valueReferences.containsKey(requestID);
	}

	public synchronized void removeValueReferences(AtomicRequestID requestID) {
		this.valueReferences.remove(requestID);
	}

}
