package br.com.ralronex.core.audit;

import br.com.ralronex.core.jpa.hibernate.envers.Revision;

/**
 * Dados de auditoria capturados para uma mensagem: usuario e aplicacao de origem.
 */
public record RabbitAuditSnapshot(String userName, String applicationName) {

	/**
	 * Overwrites both fields, nulls included, so the snapshot replaces whatever the revision held.
	 */
	public void copyTo(Revision revision) {
		revision.setUserName(userName);
		revision.setApplicationName(applicationName);
	}

}
