/*
 * Exposes three endpoints over the library: POST /token issues a JWT for the caller already
 * authenticated by HTTP basic, GET /token/claims checks a token and returns its claims, and GET
 * /pessoas/{id}/alteracoes/{rev} lists the field changes of one Pessoa in a revision.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.common.service.log.LogService;
import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.security.jwt.TokenGenerator;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.hibernate.envers.query.AuditEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host's own use of the library's Java API: a JWT for the logged-in user, and the changes of
 * one Pessoa in a revision through an AuditQueryCustomizer.
 */
@RestController
@RequiredArgsConstructor
public class ExampleController {

	private final TokenGenerator tokenGenerator;

	private final LogService logService;

	@PostMapping("/token")
	public String token(Authentication authentication, @RequestParam(defaultValue = "false") boolean rememberMe) {
		return tokenGenerator.createToken(authentication, rememberMe);
	}

	@GetMapping("/token/claims")
	public Map<String, Object> claims(@RequestParam String token) {
		// An invalid token yields only the valid flag, so parseToken runs only on tokens that
		// validateToken accepted.
		if (!tokenGenerator.validateToken(token)) {
			return Map.of("valid", false);
		}
		return Map.of("valid", true, "claims", tokenGenerator.parseToken(token));
	}

	@GetMapping("/pessoas/{id}/alteracoes/{rev}")
	public List<RevisionDiffDTO> alteracoes(@PathVariable Long id, @PathVariable Long rev) {
		// The customizer narrows the audit query to the row whose id equals the path id, so other
		// Pessoa rows changed in the same revision are left out.
		return logService.findRevisionDiffs("Pessoa", rev, false, query -> query.add(AuditEntity.id().eq(id)));
	}

}
