/*
 * Unit tests of ExceptionTranslation.translateIfNecessary, run without Spring. Database,
 * conversion and bean-validation failures, including ones wrapped as a cause, become an
 * EloDatabaseException with a fixed message or an EloValidationException. Any other exception
 * comes back unchanged.
 */
package br.com.test.ralronex;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.common.dto.log.LogSearchFilter;
import br.com.ralronex.core.exception.EloDatabaseException;
import br.com.ralronex.core.exception.EloValidationException;
import br.com.ralronex.core.exception.ExceptionTranslation;

import com.github.tennaito.rsql.misc.ArgumentFormatException;

import java.sql.SQLException;

import javax.validation.ConstraintViolationException;
import javax.validation.Validation;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;

class ExceptionTranslationTest {

	/**
	 * Asserts that the result is an EloDatabaseException keeping the original as its cause, then
	 * returns its message for comparison.
	 */
	private static String mensagem(Exception exception) {
		Exception translated = ExceptionTranslation.translateIfNecessary(exception);
		assertThat(translated).isInstanceOf(EloDatabaseException.class).hasCause(exception);
		return translated.getMessage();
	}

	/**
	 * Wraps the Hibernate constraint exception one level down so the translation must look through
	 * the cause chain; only the SQL message varies between cases.
	 */
	private static Exception constraint(String sqlMessage) {
		return new RuntimeException(new org.hibernate.exception.ConstraintViolationException("x", new SQLException(sqlMessage), "c"));
	}

	@Test
	void constraintViolationsByDatabaseMessage() {
		// The SQL message selects the case: a delete blocked by a reference, a duplicate key or a
		// NULL column. Any other message falls back to FK_VIOLATION.
		assertThat(mensagem(constraint("ORA-02292: delete from pessoa"))).isEqualTo(ExceptionTranslation.FK_VIOLATION_ON_DELETE);
		assertThat(mensagem(constraint("duplicate key value violates unique constraint"))).isEqualTo(ExceptionTranslation.PK_VIOLATION);
		assertThat(mensagem(constraint("NULL not allowed for column"))).isEqualTo(ExceptionTranslation.REQUIRED_FIELD);
		assertThat(mensagem(constraint("outra"))).isEqualTo(ExceptionTranslation.FK_VIOLATION);
		// An entity not found during retrieval is also reported as a foreign-key violation.
		assertThat(mensagem(new JpaObjectRetrievalFailureException(new javax.persistence.EntityNotFoundException())))
				.isEqualTo(ExceptionTranslation.FK_VIOLATION);
	}

	@Test
	void beanValidationAtTheRootBecomesAnEloValidationException() {
		// A LogSearchFilter with all nulls fails only on dataInicio and dataFim, and those
		// violations become the field list of the EloValidationException.
		var violations = Validation.buildDefaultValidatorFactory().getValidator()
				.validate(new LogSearchFilter(null, null, null, null, null, null));
		var translated = ExceptionTranslation.translateIfNecessary(
				new IllegalStateException(new ConstraintViolationException(violations)));
		assertThat(translated).isInstanceOf(EloValidationException.class);
		assertThat(((EloValidationException) translated).getViolations())
				.extracting(violation -> violation.field()).containsExactlyInAnyOrder("dataInicio", "dataFim");
	}

	@Test
	void dataAccessAndConversionFailures() {
		// A too-long value has its own message, while any other SQLException gets
		// DATA_ACCESS_ERROR.
		assertThat(mensagem(new DataAccessResourceFailureException("x", new SQLException("Value too long for column NOME"))))
				.isEqualTo("Valor informado é muito longo.");
		assertThat(mensagem(new SQLException("disco cheio"))).isEqualTo(ExceptionTranslation.DATA_ACCESS_ERROR);
		assertThat(mensagem(new NumberFormatException("abc"))).isEqualTo("Valor informado deve ser númerico.");
		assertThat(mensagem(new ArgumentFormatException("sim", Boolean.class))).isEqualTo(ExceptionTranslation.VALUE_CONVERTER_ERROR);
		assertThat(mensagem(new HttpMessageNotWritableException("x"))).isEqualTo(ExceptionTranslation.ENTITY_CONVERTER_ERROR);
		// An exception that matches no case is returned as the same instance, not wrapped.
		var other = new IllegalStateException("x");
		assertThat(ExceptionTranslation.translateIfNecessary(other)).isSameAs(other);
	}

}
