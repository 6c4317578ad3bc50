/*
 * Unchecked exception that wraps a database failure with a message and its cause.
 */
package br.com.ralronex.core.exception;

public class EloDatabaseException extends RuntimeException {

	public EloDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

}
