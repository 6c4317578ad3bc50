/*
 * Drives the web layer's global exception handling through the /falha endpoint. falhar stores an
 * exception in FalhaController's static field and performs a GET, and each test asserts the
 * status, headers and JSON body of the error reply. The tests cover the status for each handled
 * exception, other exceptions translated by ExceptionTranslation or by their @ResponseStatus, and
 * a Feign error relayed from a downstream service. The stored exception is shared state, so each
 * falhar call replaces the one before it.
 */
package br.com.test.ralronex;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.core.exception.BadRequestException;
import br.com.ralronex.core.exception.EloDatabaseException;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.ExceptionTranslation;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.validation.EloViolation;

import feign.FeignException;
import feign.Request;
import feign.Response;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.ConstraintViolationException;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.ResponseStatus;

class ExceptionHandlingTest extends IntegrationTest {

	@ResponseStatus(HttpStatus.CONFLICT)
	static class ConflitoException extends RuntimeException {
	}

	/**
	 * Sets the exception the controller throws on the next request and returns the request's
	 * result for the caller's expectations.
	 */
	private ResultActions falhar(Exception exception) throws Exception {
		FalhaController.proxima = exception;
		return mockMvc.perform(get("/falha"));
	}

	@Test
	void anErrorReplyCarriesTheMessageViolationsAndXEloHeaders() throws Exception {
		// A validation exception gives 400 with the library's marker headers, the request path and
		// the violations list, each violation serialized with its caption.
		falhar(new EloValidationException("Validação", List.of(new EloViolation("obrigatório", "Nome", "nome", String.class))))
				.andExpect(status().isBadRequest())
				.andExpect(header().string(HttpHeaders.CONTENT_TYPE, "application/json"))
				.andExpect(header().string("X-Elo-Exception", "true"))
				.andExpect(header().string("X-Elo-AppName-Exception", "teste-ralronex"))
				.andExpect(jsonPath("$.message").value("Validação"))
				.andExpect(jsonPath("$.status").value(400))
				.andExpect(jsonPath("$.path").value("/falha"))
				.andExpect(jsonPath("$.violations[0].caption").value("Nome"));
	}

	@Test
	void eachHandledExceptionGetsItsStatus() throws Exception {
		falhar(new IllegalArgumentException("x")).andExpect(status().isBadRequest());
		falhar(new BadRequestException("x")).andExpect(status().isBadRequest());
		falhar(new BadCredentialsException("x")).andExpect(status().isUnauthorized());
		falhar(new AccessDeniedException("x")).andExpect(status().isForbidden());
		falhar(new EloDatabaseException("x", null)).andExpect(status().isInternalServerError());
		// The file name is HTML-escaped in the 404 body, so markup in the message is shown as
		// text.
		falhar(new FileNotFoundException("<b>a.txt</b>"))
				.andExpect(status().isNotFound())
				.andExpect(content().string("<h1>&lt;b&gt;a.txt&lt;/b&gt;</h1>"));
		var headers = new HttpHeaders();
		headers.add("X-Elo-Delphi-Exception", "true");
		// A RestException keeps its own status, adds its headers to the reply and puts its code in
		// the JSON body.
		falhar(new RestException(HttpStatus.CONFLICT, "conflito", headers, "E42"))
				.andExpect(status().isConflict())
				.andExpect(header().string("X-Elo-Delphi-Exception", "true"))
				.andExpect(jsonPath("$.code").value("E42"));
	}

	@Test
	void otherExceptionsAreTranslatedWithTheStatusOfTheirAnnotation() throws Exception {
		// The root SQLException message marks a unique-key violation, so the message becomes
		// PK_VIOLATION while the status stays 500.
		var duplicada = new DataIntegrityViolationException("falha",
				new ConstraintViolationException("x", new SQLException("Unique index or primary key violation"), "pk"));
		falhar(duplicada)
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.message").value(ExceptionTranslation.PK_VIOLATION));
		falhar(new ConflitoException()).andExpect(status().isConflict());
	}

	@Test
	void aFeignErrorRelaysTheDownstreamReplyOrFallsBackTo400() throws Exception {
		// A JSON downstream body has its status, message and code relayed, and the downstream's
		// custom header is kept. The stringValues/contains checks require exactly one value for
		// X-Elo-Exception and for the app name. So the downstream app name is replaced by this
		// application's, not added beside it.
		falhar(feignException("{\"message\":\"saldo insuficiente\",\"status\":422,\"path\":\"/conta\",\"code\":\"S1\"}"))
				.andExpect(status().isUnprocessableEntity())
				.andExpect(header().string("X-Elo-Delphi-Exception", "true"))
				.andExpect(header().stringValues("X-Elo-Exception", contains("true")))
				.andExpect(header().stringValues("X-Elo-AppName-Exception", contains("teste-ralronex")))
				.andExpect(jsonPath("$.message").value("saldo insuficiente"))
				.andExpect(jsonPath("$.code").value("S1"));
		// A body that is not JSON falls back to 400 with this request's own path instead of the
		// downstream 422.
		falhar(feignException("não é json"))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.path").value("/falha"));
	}

	/**
	 * Builds the FeignException a Feign client raises for a 422 reply whose headers carry the
	 * marker and another service's application name.
	 */
	private static FeignException feignException(String body) {
		var request = Request.create(Request.HttpMethod.GET, "/conta", Map.of(), null, StandardCharsets.UTF_8, null);
		var response = Response.builder().status(422).reason("Unprocessable").request(request)
				.headers(Map.of("X-Elo-Delphi-Exception", List.of("true"), "X-Elo-AppName-Exception", List.of("conta")))
				.body(body, StandardCharsets.UTF_8).build();
		return FeignException.errorStatus("Conta#saldo()", response);
	}

}
