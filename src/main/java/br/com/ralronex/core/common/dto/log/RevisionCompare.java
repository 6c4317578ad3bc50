package br.com.ralronex.core.common.dto.log;

import lombok.Builder;
import lombok.Getter;

/**
 * Estado de uma entidade numa revisao ao lado do estado da revisao anterior.
 */
@Getter
@Builder
public class RevisionCompare {

	private final String revType;

	private final Object actual;

	private final Object before;

	/**
	 * Shorthand for the builder; all three values are stored as given, nulls included.
	 */
	public static RevisionCompare of(String revType, Object actual, Object before) {
		return RevisionCompare.builder().revType(revType).actual(actual).before(before).build();
	}

}
