package br.com.ralronex.core.common.service.log;

import org.hibernate.envers.query.AuditQuery;

/**
 * Acrescenta criterios a consulta de auditoria de {@link LogService}.
 */
@FunctionalInterface
public interface AuditQueryCustomizer {

	/**
	 * Adds criteria to the query it is given, as ExampleController does with
	 * AuditEntity.id().eq(id).
	 */
	void customize(AuditQuery query);

}
