package com.brabelia.data.exception;

/**
 * A failure of a connector, or of the work done for one.
 */
public class ConnectorException extends Exception {

	/**
	 * Keeps the wrapped failure, such as a translation failure, as the cause.
	 */
	public ConnectorException(Throwable cause) {
		super(cause);
	}

	public ConnectorException(String message) {
		super(message);
	}

}
