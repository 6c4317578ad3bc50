package br.com.ralronex.core.common.dto.log;

/**
 * Um campo de uma revisao: valor, nome do tipo e titulo.
 */
public record RevisionFieldDTO(Object value, String type, String caption) {
}
