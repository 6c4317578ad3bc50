package br.com.ralronex.core.utils;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Pagina em JSON: conteudo, numero da pagina, tamanho e totais.
 */
public record EloPage<T>(List<T> content, int page, int size, long totalElements, int totalPages) {

	/**
	 * page is Spring Data's zero-based number; the totals are taken from the Page as given.
	 */
	public static <T> EloPage<T> from(Page<T> page) {
		return new EloPage<>(page.getContent(), page.getNumber(), page.getSize(), page.getTotalElements(),
				page.getTotalPages());
	}

}
