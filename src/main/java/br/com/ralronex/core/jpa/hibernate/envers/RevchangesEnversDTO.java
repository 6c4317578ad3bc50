package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import lombok.Data;

/**
 * Dados de uma entidade alterada, entregues a {@link Revision#addRevchanges}.
 */
@Data
public class RevchangesEnversDTO {

	private String entityName;

	private String descricao;

	private String tableName;

	private String className;

	/**
	 * Must not be null: addRevchanges switches on it.
	 */
	private RevisionTipoEvento tipoEvento;

}
