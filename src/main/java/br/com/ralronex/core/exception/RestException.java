package br.com.ralronex.core.exception;

import lombok.Getter;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * Excecao que decide o proprio status HTTP, os cabecalhos e o codigo da resposta de erro.
 */
@Getter
public class RestException extends RuntimeException {

	private final HttpStatus status;

	private final HttpHeaders headers;

	private final String code;

	/**
	 * headers and code are stored as given; code may be null, as notFound passes.
	 */
	public RestException(HttpStatus status, String message, HttpHeaders headers, String code) {
		super(message);
		this.status = status;
		this.headers = headers;
		this.code = code;
	}

	/**
	 * A fresh HttpHeaders on every call, so no two exceptions share one header set.
	 */
	public static RestException notFound() {
		return new RestException(HttpStatus.NOT_FOUND, "Registro não encontrado.", new HttpHeaders(), null);
	}

}
