package br.com.ralronex.core.common.dto.log;

import lombok.Builder;

/**
 * Uma linha do log de uma entidade: a revisao, o tipo da revisao e o id da entidade.
 */
@Builder
public record RevisionObject(Object object, Object revType, Object id) {
}
