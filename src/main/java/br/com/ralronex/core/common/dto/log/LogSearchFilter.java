package br.com.ralronex.core.common.dto.log;

import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;

import java.time.LocalDate;

import javax.validation.constraints.NotNull;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Filtro de GET /api/log, lido da query string.
 */
public record LogSearchFilter(
		@NotNull @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dataInicio,
		@NotNull @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate dataFim,
		String tabela,
		String usuario,
		Long revisao,
		RevisionTipoEvento tipoEvento) {
}
