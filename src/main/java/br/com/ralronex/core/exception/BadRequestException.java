/*
 * Unchecked exception that carries only a message.
 */
package br.com.ralronex.core.exception;

public class BadRequestException extends RuntimeException {

	public BadRequestException(String message) {
		super(message);
	}

}
