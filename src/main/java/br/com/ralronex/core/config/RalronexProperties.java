package br.com.ralronex.core.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuracoes {@code ralronex.*}.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "ralronex")
public class RalronexProperties {

	/**
	 * Bound from ralronex.jwt.*. The field is final, so only the properties inside it are set.
	 */
	private final Jwt jwt = new Jwt();

	@Getter
	@Setter
	public static class Jwt {

		/** Segredo HS512 em base64; vazio usa o segredo persistido em secretFile. */
		private String secret;

		/** Arquivo do segredo gerado; vazio usa ~/.ralronex/&lt;app&gt;-jwt.key. */
		private String secretFile;

		/**
		 * 1800 s is 30 minutes.
		 */
		private long tokenValidityInSeconds = 1800;

		/**
		 * 2592000 s is 30 days (30 × 86400).
		 */
		private long tokenValidityInSecondsForRememberMe = 2592000;

	}

}
