package br.com.ralronex.core.dto;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import java.util.Date;

/**
 * Uma entidade alterada numa revisao, com a data e o usuario da revisao.
 */
public record RevchangesDTO(Long rev, String entityName, String descricao, String tableName, String className,
		RevisionTipoEvento tipoEvento, Date revisionDate, String userName) {
}
