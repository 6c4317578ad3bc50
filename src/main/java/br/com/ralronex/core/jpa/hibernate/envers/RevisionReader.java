package br.com.ralronex.core.jpa.hibernate.envers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Leitura das revisoes como JSON.
 */
public final class RevisionReader {

	private RevisionReader() {
	}

	/**
	 * ObjectMapper dos dados de auditoria: datas como texto ISO, Optional como o seu conteudo e
	 * proxies do Hibernate sem falha.
	 */
	public static ObjectMapper objectMapperFactory() {
		// A new mapper on each call, separate from the application's. With
		// WRITE_DATES_AS_TIMESTAMPS off, java.time and Date values come out as ISO text instead of
		// numbers.
		return new ObjectMapper()
				.registerModule(new JavaTimeModule())
				.registerModule(new Jdk8Module())
				.registerModule(new Hibernate5Module())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	}

}
