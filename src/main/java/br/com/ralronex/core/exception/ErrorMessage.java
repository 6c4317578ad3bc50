/*
 * The constructor fills message, numeric status and request path from its arguments; code and
 * violations stay null until set through the Lombok setters.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;

/**
 * Corpo JSON de toda resposta de erro.
 */
@Data
@NoArgsConstructor
public class ErrorMessage {

	private String message;

	private int status;

	private String path;

	private String code;

	private Collection<EloViolation> violations;

	public ErrorMessage(Exception ex, HttpStatus status, String requestURI) {
		this.message = ex.getMessage();
		this.status = status.value();
		this.path = requestURI;
	}

}
