/*
 * Row of revchanges linking one changed entity to its Revision; toDTO flattens it, together with
 * the revision's id, date and user, into a RevchangesDTO.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.dto.RevchangesDTO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.RevisionType;

/**
 * Uma entidade alterada numa revisao. O tipo do evento e guardado na representacao do
 * {@link RevisionType} do Envers.
 */
@Getter
@Setter
@Entity
@Table(name = "revchanges")
public class Revchanges {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(optional = false)
	@JoinColumn(name = "rev")
	private Revision revision;

	/**
	 * Read-only copy of the rev foreign key: the revision association writes the column, and this
	 * field is filled only when the row is loaded.
	 */
	@Column(name = "rev", insertable = false, updatable = false)
	private Long rev;

	private String entityName;

	private String descricao;

	private String tableName;

	private String className;

	/**
	 * Holds RevisionType.getRepresentation(); toDTO turns it back with fromRepresentation and then
	 * into RevisionTipoEvento.
	 */
	private Byte tipoEvento;

	public RevchangesDTO toDTO() {
		return new RevchangesDTO(revision.getId(), entityName, descricao, tableName, className,
				TipoEventoConverter.fromRevisionType(RevisionType.fromRepresentation(tipoEvento)),
				revision.getRevisionDate(), revision.getUserName());
	}

}
