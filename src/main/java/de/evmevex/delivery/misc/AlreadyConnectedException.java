/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.evmevex.delivery.misc;

public class AlreadyConnectedException extends RuntimeException {
	
	public AlreadyConnectedException(String message) {
		super(message);
	}
}
