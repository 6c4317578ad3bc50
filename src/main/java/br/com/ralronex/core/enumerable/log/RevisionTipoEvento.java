/*
 * Add, edit and remove events, mapped to Envers types by TipoEventoConverter.
 */
package br.com.ralronex.core.enumerable.log;

public enum RevisionTipoEvento {
	ADICAO, EDICAO, REMOCAO
}
