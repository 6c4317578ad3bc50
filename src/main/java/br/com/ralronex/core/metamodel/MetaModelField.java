package br.com.ralronex.core.metamodel;

import br.com.ralronex.core.enumerable.EnumValue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Um campo do metamodelo; os campos aninhados sao os do tipo embutido, associado ou do elemento
 * da colecao.
 */
@Getter
@Setter
public class MetaModelField extends MetaModel {

	private String caption;

	private String fieldPath;

	/**
	 * fieldPath is the bare name; fieldFullPath is dotted from the root, e.g. "a.b".
	 */
	private String fieldFullPath;

	private List<EnumValue> enumOptions;

}
