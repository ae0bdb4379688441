package com.brabelia.data.api;

/**
 * The execution of one translated command on a connection.
 */
public interface Execution {

}
