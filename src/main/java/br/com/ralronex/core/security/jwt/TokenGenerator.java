package br.com.ralronex.core.security.jwt;

import br.com.ralronex.core.config.RalronexProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class TokenGenerator {

    private static final int MIL = 1000;
    private static final String DIRETORIO_PADRAO = ".ralronex";
    private static final String APP_PADRAO = "ralronex";

    private final Logger log = LoggerFactory.getLogger(TokenGenerator.class);

    private final RalronexProperties ralronexProperties;

    /** Nome da aplicacao (spring.application.name), usado no nome do arquivo do segredo. */
    private final String appName;

    private String secretKey;

    private long tokenValidityInMilliseconds;

    private long tokenValidityInMillisecondsForRememberMe;

    public TokenGenerator(RalronexProperties ralronexProperties,
            @Value("${spring.application.name:}") String appName) {
        this.ralronexProperties = ralronexProperties;
        this.appName = appName;
    }

    /**
     * The secret must be set here, before any token is created or parsed. Every call below signs
     * or verifies with `secretKey`.
     */
    @PostConstruct
    public void init() {
        // Resolve/gera o segredo uma unica vez (reuso entre reinicializacoes).
        this.secretKey = JwtSecretResolver.resolve(ralronexProperties.getJwt().getSecret(),
                resolverArquivoSegredo());
        // The value is stored in milliseconds so it can be added directly to `Date.getTime()`. For
        // example, 3600 becomes 3,600,000.
        this.tokenValidityInMilliseconds =
                MIL * ralronexProperties.getJwt().getTokenValidityInSeconds();
        this.tokenValidityInMillisecondsForRememberMe =
                MIL * ralronexProperties.getJwt().getTokenValidityInSecondsForRememberMe();
    }

    /**
     * Resolve o caminho do arquivo persistido com o segredo: o configurado em
     * {@code ralronex.jwt.secret-file}, se houver; senao {@code <user.home>/.ralronex/<app>-jwt.key}.
     */
    private Path resolverArquivoSegredo() {
        // An explicit secret file wins over the default under `user.home`, even when
        // `ralronex.jwt.secret` is set. `resolve` ignores the path in that case.
        String configurado = ralronexProperties.getJwt().getSecretFile();
        if (configurado != null && !configurado.trim().isEmpty()) {
            return Paths.get(configurado.trim());
        }
        String home = System.getProperty("user.home");
        if (home == null || home.trim().isEmpty()) {
            throw new IllegalStateException("Não foi possível determinar user.home para persistir o"
                    + " segredo JWT. Configure ralronex.jwt.secret-file ou ralronex.jwt.secret.");
        }
        // Instances with different application names get separate key files in the same directory.
        // A blank name shares "ralronex-jwt.key".
        String app = (appName == null || appName.trim().isEmpty()) ? APP_PADRAO : appName.trim();
        return Paths.get(home, DIRETORIO_PADRAO, app + "-jwt.key");
    }

    public String createToken(Authentication authentication, Boolean rememberMe) {
        Date validity = calculateValidity(rememberMe);

        // The subject is the authentication name. Changing the secret file or property invalidates
        // every token signed before.
        return Jwts.builder().setSubject(authentication.getName()).signWith(SignatureAlgorithm.HS512, secretKey)
                .setExpiration(validity).compact();
    }

    private Date calculateValidity(Boolean rememberMe) {
        // Expiry is relative to this JVM's clock. Remember-me only picks the longer configured
        // window.
        Long now = (new Date()).getTime();
        if (rememberMe) {
            return new Date(now + this.tokenValidityInMillisecondsForRememberMe);
        }
        return new Date(now + this.tokenValidityInMilliseconds);
    }

    /**
     * Only bad signatures and expiry map to false. Malformed or unsupported tokens propagate as
     * exceptions to the caller.
     */
    public boolean validateToken(String authToken) {
        try {
            Jwts.parser().setSigningKey(secretKey).parseClaimsJws(authToken);
            return true;
        } catch (SignatureException | ExpiredJwtException e) {
            log.info("Invalid JWT: " + e.getMessage());
            return false;
        }
    }

    /**
     * No exception is caught here. Expired or badly signed tokens throw instead of returning
     * claims.
     */
    public Claims parseToken(String token) {
        return Jwts.parser().setSigningKey(secretKey).parseClaimsJws(token).getBody();
    }
}
