/*
 * Audited example entity whose @Caption titles name it and its fields, and which hands its own
 * fields to the revision listing.
 */
package br.com.ralronex.example;

import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.interfaces.RevisionFieldProvider;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Audited
@Caption("Pessoa")
public class Pessoa extends EloEntity<Long> implements RevisionFieldProvider {

	@Id
	@GeneratedValue
	private Long id;

	@Caption("Nome")
	private String nome;

	@Caption("E-mail")
	private String email;

	@Caption("Idade")
	private Integer idade;

	@Override
	public Map<String, RevisionFieldDTO> getRevisionsFields() {
		// LinkedHashMap keeps nome before email; idade is not returned, and each caption repeats
		// that field's @Caption value.
		Map<String, RevisionFieldDTO> fields = new LinkedHashMap<>();
		fields.put("nome", new RevisionFieldDTO(nome, "String", "Nome"));
		fields.put("email", new RevisionFieldDTO(email, "String", "E-mail"));
		return fields;
	}

}
