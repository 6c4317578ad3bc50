package br.com.ralronex.core.utils;

import java.util.Optional;
import java.util.UUID;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Usuario da autenticacao corrente.
 */
public final class SecurityUtils {

	private SecurityUtils() {
	}

	/** Nome da autenticacao corrente, ou null sem autenticacao. */
	public static String getUsername() {
		// Any Authentication present counts, anonymous ones included, so null means none is set.
		return Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
				.map(Authentication::getName)
				.orElse(null);
	}

	/** O nome da autenticacao corrente como UUID, quando for um; senao null. */
	public static UUID getUserId() {
		// A name that is not UUID text yields null instead of an exception.
		try {
			String username = getUsername();
			return username == null ? null : UUID.fromString(username);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
