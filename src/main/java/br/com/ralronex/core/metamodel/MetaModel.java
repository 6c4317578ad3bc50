package br.com.ralronex.core.metamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Campos de uma classe, na ordem em que foram declarados, e o seu tipo.
 */
@Getter
@Setter
public class MetaModel {

	private String dataType;

	private Map<String, MetaModelField> fields = new LinkedHashMap<>();

	/**
	 * Titulo de um campo; um caminho com pontos desce pelos campos aninhados.
	 *
	 * @throws IllegalArgumentException para um campo desconhecido
	 */
	public String getCaption(String field) {
		// Descends one level per dotted part: "a.b" finds a here, then b among a's fields. Only
		// the last part's caption is returned.
		MetaModel current = this;
		MetaModelField found = null;
		for (String part : field.split("\\.")) {
			found = current.getFields().get(part);
			if (found == null) {
				// The message names the whole path and this model's dataType, not the level where
				// it failed.
				throw new IllegalArgumentException(String.format("Campo %s não encontrado em %s", field, dataType));
			}
			current = found;
		}
		return found.getCaption();
	}

}
