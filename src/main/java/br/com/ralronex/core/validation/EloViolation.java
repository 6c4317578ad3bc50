package br.com.ralronex.core.validation;

/**
 * Uma violacao de validacao: mensagem, titulo do campo, campo e classe validada.
 */
public record EloViolation(String message, String caption, String field, Class<?> type) {
}
