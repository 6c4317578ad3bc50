/*
 * Checks that RequestLogContextFilter puts the client address, user agent, method, URI and user
 * into the MDC while a request runs and removes them afterwards. The /mdc endpoint returns a copy
 * of the MDC as the controller sees it.
 */
package br.com.test.ralronex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import br.com.ralronex.core.config.RequestLogContextFilter;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class RequestLogContextFilterTest extends IntegrationTest {

	/**
	 * Authentication is set directly in the thread's security context before each request, so it
	 * is cleared after each test.
	 */
	@AfterEach
	void limpar() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void theRequestDataIsInTheMdcDuringTheRequestOnly() throws Exception {
		var userId = UUID.randomUUID().toString();
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userId, null, List.of()));

		// The client IP is the first X-Forwarded-For entry with its spaces trimmed, and a UUID
		// principal fills both the user id and the user name.
		mockMvc.perform(get("/mdc").header("User-Agent", "curl/8").header("X-Forwarded-For", " 198.51.100.7 , 10.1.1.1"))
				.andExpect(jsonPath("$.LOG_CLIENT_IP").value("198.51.100.7"))
				.andExpect(jsonPath("$.LOG_USER_AGENT").value("curl/8"))
				.andExpect(jsonPath("$.LOG_HTTP_METHOD").value("GET"))
				.andExpect(jsonPath("$.LOG_REQUEST_URI").value("/mdc"))
				.andExpect(jsonPath("$.LOG_USER_ID").value(userId))
				.andExpect(jsonPath("$.LOG_USERNAME").value(userId));

		// After the request, the test thread's MDC no longer holds the keys.
		assertThat(MDC.get(RequestLogContextFilter.LOG_CLIENT_IP)).isNull();
		assertThat(MDC.get(RequestLogContextFilter.LOG_USER_ID)).isNull();
	}

	@Test
	void withoutForwardingOrAUuidUserTheRemoteAddressAndNameAreUsed() throws Exception {
		// A name that is not a UUID sets only LOG_USERNAME, and without forwarding headers the IP
		// is the request's remote address.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("maria", null, List.of()));

		mockMvc.perform(get("/mdc"))
				.andExpect(jsonPath("$.LOG_CLIENT_IP").value("127.0.0.1"))
				.andExpect(jsonPath("$.LOG_USERNAME").value("maria"))
				.andExpect(jsonPath("$.LOG_USER_ID").doesNotExist())
				.andExpect(jsonPath("$.LOG_USER_AGENT").doesNotExist());
	}

}
