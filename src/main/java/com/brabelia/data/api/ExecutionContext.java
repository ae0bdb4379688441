package com.brabelia.data.api;

/**
 * What a connector is told of the request that it executes.
 */
public interface ExecutionContext {

}
