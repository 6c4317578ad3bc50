package br.com.ralronex.core.dto;

/**
 * Diferenca de um campo entre duas revisoes.
 */
public record RevisionDiffDTO(String field, String oldValue, String newValue, String dataType) {

	/**
	 * The caption fills field; old and new values arrive already rendered as text.
	 */
	public static RevisionDiffDTO from(String caption, String oldValue, String newValue, String dataType) {
		return new RevisionDiffDTO(caption, oldValue, newValue, dataType);
	}

}
