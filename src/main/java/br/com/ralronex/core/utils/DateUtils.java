/*
 * Converts a LocalDate to the first and last millisecond of that day in the system default zone;
 * the end is the next day's start minus one.
 */
package br.com.ralronex.core.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	/** Inicio do dia. */
	public static Date fromLocalDate(LocalDate date) {
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** Ultimo milissegundo do dia. */
	public static Date atEndOfDay(LocalDate date) {
		return new Date(fromLocalDate(date.plusDays(1)).getTime() - 1);
	}

}
