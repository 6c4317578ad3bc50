/*
 * Unchecked exception that carries, beside its message, a list of EloViolation entries exposed
 * through a Lombok getter.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.validation.EloViolation;

import java.util.List;

import lombok.Getter;

@Getter
public class EloValidationException extends RuntimeException {

	private final List<EloViolation> violations;

	public EloValidationException(String message, List<EloViolation> violations) {
		super(message);
		this.violations = violations;
	}

}
