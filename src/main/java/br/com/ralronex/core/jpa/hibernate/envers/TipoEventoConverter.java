/*
 * Maps ADICAO, EDICAO and REMOCAO one to one onto ADD, MOD and DEL and back; both switches are
 * exhaustive, so a null argument throws NullPointerException and a new constant must be mapped
 * before they compile.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import org.hibernate.envers.RevisionType;

/**
 * Converte entre {@link RevisionTipoEvento} e o {@link RevisionType} do Envers.
 */
public final class TipoEventoConverter {

	private TipoEventoConverter() {
	}

	public static RevisionType fromTipoEvento(RevisionTipoEvento tipoEvento) {
		return switch (tipoEvento) {
			case ADICAO -> RevisionType.ADD;
			case EDICAO -> RevisionType.MOD;
			case REMOCAO -> RevisionType.DEL;
		};
	}

	public static RevisionTipoEvento fromRevisionType(RevisionType revisionType) {
		return switch (revisionType) {
			case ADD -> RevisionTipoEvento.ADICAO;
			case MOD -> RevisionTipoEvento.EDICAO;
			case DEL -> RevisionTipoEvento.REMOCAO;
		};
	}

}
