package br.com.ralronex.core.common.interfaces;

import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * Implementada por uma entidade auditada que acrescenta campos proprios as revisoes listadas por
 * GET /api/log/revisions.
 */
public interface RevisionFieldProvider {

	@JsonIgnore
	Map<String, RevisionFieldDTO> getRevisionsFields();

}
