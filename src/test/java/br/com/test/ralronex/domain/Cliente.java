/*
 * Audited test entity with a generated Long id, captioned fields, an enum and an embedded address,
 * used by the audit and log tests. It also supplies its own revision field map through
 * RevisionFieldProvider.
 */
package br.com.test.ralronex.domain;

import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.interfaces.RevisionFieldProvider;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Audited
@Caption("Cliente")
public class Cliente extends EloEntity<Long> implements RevisionFieldProvider {

	public enum Situacao { ATIVO, INATIVO }

	@Id
	@GeneratedValue
	private Long id;

	@Caption("Nome")
	private String nome;

	@Caption("Idade")
	private Integer idade;

	@Caption("Situação")
	private Situacao situacao;

	@Embedded
	@Caption("Endereço")
	private Endereco endereco;

	/**
	 * Supplies only nome, as its current value with type name "String" and caption "Nome".
	 */
	@Override
	public Map<String, RevisionFieldDTO> getRevisionsFields() {
		return Map.of("nome", new RevisionFieldDTO(nome, "String", "Nome"));
	}

	@Getter
	@Setter
	@Embeddable
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Endereco {

		/**
		 * In log differences this caption is joined after the embedding field's caption, as in
		 * "Endereço > Cidade".
		 */
		@Caption("Cidade")
		private String cidade;

	}

}
