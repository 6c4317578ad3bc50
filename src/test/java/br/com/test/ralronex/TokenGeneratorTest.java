/*
 * Tests JWT creation and validation by TokenGenerator and how JwtSecretResolver picks the signing
 * secret. A configured value is trimmed and used if long enough. Otherwise a secret is generated,
 * stored in a file only its owner can read and write, and reused on later calls. A secret or
 * stored file that is too short is rejected.
 */
package br.com.test.ralronex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.core.config.RalronexProperties;
import br.com.ralronex.core.security.jwt.JwtSecretResolver;
import br.com.ralronex.core.security.jwt.TokenGenerator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

class TokenGeneratorTest extends IntegrationTest {

	/**
	 * A Base64 secret of 64 bytes, long enough for the resolver, which the tests expect to differ
	 * from the application's.
	 */
	private static final String OUTRO_SEGREDO = Base64.getEncoder().encodeToString(new byte[64]);

	@Autowired
	private TokenGenerator tokenGenerator;

	@TempDir
	Path dir;

	@Test
	void createsValidatesAndParsesATokenWithTheResolvedSecret() {
		String token = tokenGenerator.createToken(new UsernamePasswordAuthenticationToken("maria", null), false);

		assertThat(tokenGenerator.validateToken(token)).isTrue();
		assertThat(tokenGenerator.parseToken(token).getSubject()).isEqualTo("maria");
		assertThat(tokenGenerator.parseToken(token).getExpiration()).isAfter(new Date());
	}

	@Test
	void rejectsATokenOfAnotherKeyAndAnExpiredOne() {
		// A token signed with another key makes validateToken return false rather than throw.
		String outraChave = Jwts.builder().setSubject("maria").signWith(SignatureAlgorithm.HS512, OUTRO_SEGREDO).compact();
		assertThat(tokenGenerator.validateToken(outraChave)).isFalse();

		// A negative validity makes each token expire as it is created; the generator is built by
		// hand here, so init() is called explicitly before use.
		var properties = new RalronexProperties();
		properties.getJwt().setSecret(OUTRO_SEGREDO);
		properties.getJwt().setTokenValidityInSeconds(-1);
		var expirado = new TokenGenerator(properties, "app");
		expirado.init();
		assertThat(expirado.validateToken(expirado.createToken(new UsernamePasswordAuthenticationToken("maria", null), false)))
				.isFalse();
	}

	@Test
	void theSecretIsConfiguredOrGeneratedOnceAndBothMustBeLongEnough() throws Exception {
		// The key file sits in a subdirectory that does not exist yet, so writing it also creates
		// the parent directory.
		Path arquivo = dir.resolve("sub/app-jwt.key");
		assertThatThrownBy(() -> JwtSecretResolver.resolve("curto", arquivo))
				.isInstanceOf(IllegalStateException.class).hasMessageContaining("ralronex.jwt.secret muito curto");
		// A configured secret with surrounding spaces is trimmed and used as is, and no file is
		// written.
		assertThat(JwtSecretResolver.resolve(" " + OUTRO_SEGREDO + " ", arquivo)).isEqualTo(OUTRO_SEGREDO);
		assertThat(arquivo).doesNotExist();

		// A blank or null secret leads to a generated 64-byte secret saved with owner-only
		// read/write; a later call reads back the same value.
		String gerado = JwtSecretResolver.resolve("  ", arquivo);
		assertThat(Base64.getDecoder().decode(gerado)).hasSize(64);
		assertThat(arquivo).hasContent(gerado);
		assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(arquivo))).isEqualTo("rw-------");
		assertThat(JwtSecretResolver.resolve(null, arquivo)).isEqualTo(gerado);

		// A stored secret that is too short is rejected with an exception rather than replaced.
		Files.writeString(arquivo, "curto\n");
		assertThatThrownBy(() -> JwtSecretResolver.resolve(null, arquivo))
				.isInstanceOf(IllegalStateException.class).hasMessageContaining("Segredo JWT persistido inválido");
	}

}
