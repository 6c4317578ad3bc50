package br.com.ralronex.core.domain.support;

import java.io.Serializable;

/**
 * Base das entidades das aplicacoes.
 *
 * @param <ID> tipo do identificador
 */
public abstract class EloEntity<ID> implements Serializable {

	public abstract ID getId();

}
