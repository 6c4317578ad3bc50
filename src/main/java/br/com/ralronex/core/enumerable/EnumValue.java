package br.com.ralronex.core.enumerable;

/**
 * Uma opcao de um campo enumerado: valor, titulo e descricao.
 */
public record EnumValue(String value, String caption, String description) {
}
