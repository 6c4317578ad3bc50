package br.com.ralronex.core.audit;

import br.com.ralronex.core.jpa.hibernate.envers.Revision;
import br.com.ralronex.core.utils.SecurityUtils;

import org.springframework.core.env.Environment;

/**
 * Preenche a revisao com o usuario autenticado e o nome da aplicacao.
 */
public class AuditDataExtractor {

	private final Environment environment;

	public AuditDataExtractor(Environment environment) {
		this.environment = environment;
	}

	/**
	 * userName is null when the security context holds no authentication. applicationName is null
	 * when spring.application.name is unset.
	 */
	public void populate(Revision revision) {
		revision.setUserName(SecurityUtils.getUsername());
		revision.setApplicationName(environment.getProperty("spring.application.name"));
	}

}
