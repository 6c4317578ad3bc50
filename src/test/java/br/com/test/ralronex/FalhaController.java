package br.com.test.ralronex;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test endpoints: one throws the exception that a test put in {@link #proxima}, the other answers
 * with the MDC of the request.
 */
@RestController
class FalhaController {

	/**
	 * Set by the test just before the request. It is thrown as is, so a null here makes the throw
	 * fail with NullPointerException.
	 */
	static Exception proxima;

	@GetMapping("/falha")
	void falha() throws Exception {
		throw proxima;
	}

	@GetMapping("/mdc")
	Map<String, String> mdc() {
		return MDC.getCopyOfContextMap();
	}

}
