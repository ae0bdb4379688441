package com.brabelia.data.api;

/**
 * The execution context that a connector is given when it opens a connection.
 */
public interface SecurityContext extends ExecutionContext {

}
