/*
 * Unchecked exception that carries only a message.
 */
package br.com.ralronex.core.exception;

public class InconsistentDataException extends RuntimeException {

	public InconsistentDataException(String message) {
		super(message);
	}

}
