/*
 * Fills the SLF4J MDC for each request with client IP, user agent, HTTP method and URI, and, when
 * they can be resolved, the authenticated user's id and name; it removes them all after the chain
 * returns. Blank or null values are skipped, so a key is absent rather than empty. The finally
 * block clears the keys even when downstream code throws, so values do not carry over to the next
 * request served on the same pooled thread.
 */
package br.com.ralronex.core.config;

import br.com.ralronex.core.utils.SecurityUtils;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter responsavel por enriquecer as entradas de log com informacoes do request
 * (usuario autenticado, IP, agente, metodo, URI) utilizando o MDC.
 */
public class RequestLogContextFilter extends OncePerRequestFilter {

	/**
	 * These public constants are the MDC keys that logging patterns read, for example
	 * %X{LOG_USER_ID}.
	 */
	public static final String LOG_USER_ID = "LOG_USER_ID";
	public static final String LOG_USERNAME = "LOG_USERNAME";
	public static final String LOG_CLIENT_IP = "LOG_CLIENT_IP";
	public static final String LOG_USER_AGENT = "LOG_USER_AGENT";
	public static final String LOG_HTTP_METHOD = "LOG_HTTP_METHOD";
	public static final String LOG_REQUEST_URI = "LOG_REQUEST_URI";

	private static final String X_FORWARDED_FOR = "X-Forwarded-For";
	private static final String USER_AGENT = "User-Agent";

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			putIfPresent(LOG_CLIENT_IP, resolveClientIp(request));
			putIfPresent(LOG_USER_AGENT, request.getHeader(USER_AGENT));
			putIfPresent(LOG_HTTP_METHOD, request.getMethod());
			putIfPresent(LOG_REQUEST_URI, request.getRequestURI());

			populateUserContext();
			filterChain.doFilter(request, response);
		} finally {
			MDC.remove(LOG_USER_ID);
			MDC.remove(LOG_USERNAME);
			MDC.remove(LOG_CLIENT_IP);
			MDC.remove(LOG_USER_AGENT);
			MDC.remove(LOG_HTTP_METHOD);
			MDC.remove(LOG_REQUEST_URI);
		}
	}

	/**
	 * A RuntimeException from the security lookup is logged at debug and swallowed, so an
	 * unresolvable user never fails the request; if resolving the id throws, the username is not
	 * attempted.
	 */
	private void populateUserContext() {
		try {
			putIfPresent(LOG_USER_ID, resolveUserId());
			putIfPresent(LOG_USERNAME, resolveUsername());
		} catch (RuntimeException e) {
			logger.debug("Não foi possível resolver o usuário autenticado para o MDC", e);
		}
	}

	/**
	 * Protected so subclasses can change how the user is resolved; a null id leaves LOG_USER_ID
	 * unset.
	 */
	protected String resolveUserId() {
		UUID userId = SecurityUtils.getUserId();
		return userId != null ? userId.toString() : null;
	}

	protected String resolveUsername() {
		return SecurityUtils.getUsername();
	}

	private String resolveClientIp(HttpServletRequest request) {
		String forwardedFor = request.getHeader(X_FORWARDED_FOR);
		if (StringUtils.isNotBlank(forwardedFor)) {
			return StringUtils.trimToNull(forwardedFor.split(",")[0]);
		}
		return request.getRemoteAddr();
	}

	private void putIfPresent(String key, String value) {
		if (StringUtils.isNotBlank(value)) {
			MDC.put(key, value);
		}
	}

}
