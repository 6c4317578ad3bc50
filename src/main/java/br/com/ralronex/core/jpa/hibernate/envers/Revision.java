/*
 * Envers revision entity stored in revinfo: Envers fills id and revisionDate through the
 * annotations, and addRevchanges appends Revchanges rows that the cascade persists together with
 * the revision.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.metamodel.annotation.Caption;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Revisao do Envers: quando, por quem e em qual aplicacao, com as entidades alteradas.
 */
@Getter
@Setter
@Entity
@Table(name = "revinfo")
@RevisionEntity(RevisionListenerDefault.class)
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class Revision {

	@Id
	@GeneratedValue
	@RevisionNumber
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@RevisionTimestamp
	@Caption("Data")
	private Date revisionDate;

	@Caption("Usuário")
	private String userName;

	@Caption("Aplicação")
	private String applicationName;

	// Owned by Revchanges.revision through mappedBy; kept out of JSON, and initialized so
	// addRevchanges works on a new revision.
	@JsonIgnore
	@OneToMany(mappedBy = "revision", cascade = CascadeType.ALL)
	private List<Revchanges> revchanges = new ArrayList<>();

	public void addRevchanges(RevchangesEnversDTO dto) {
		var revchange = new Revchanges();
		// The back reference is what fills the rev column, because the mappedBy side of the
		// relation does not write it.
		revchange.setRevision(this);
		revchange.setEntityName(dto.getEntityName());
		revchange.setDescricao(dto.getDescricao());
		revchange.setTableName(dto.getTableName());
		revchange.setClassName(dto.getClassName());
		// The event is stored as the Envers representation byte; a null tipoEvento throws
		// NullPointerException in the converter's switch.
		revchange.setTipoEvento(TipoEventoConverter.fromTipoEvento(dto.getTipoEvento()).getRepresentation());
		this.revchanges.add(revchange);
	}

}
