package com.brabelia.api.exception;

/**
 * A failure inside an engine component, such as a command that cannot be translated.
 */
public class BrabeLiaComponentException extends Exception {

	/**
	 * LanguageBridgeFactory throws this for a command type it cannot translate.
	 */
	public BrabeLiaComponentException(String message) {
		super(message);
	}

}
