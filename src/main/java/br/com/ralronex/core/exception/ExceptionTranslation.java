/*
 * Maps exceptions from persistence, validation and value conversion to EloDatabaseException or
 * EloValidationException with user-facing Portuguese messages, and returns any other exception
 * unchanged. translateIfNecessary tests in a fixed order: Hibernate constraint violations and JPA
 * retrieval failures, then a bean-validation ConstraintViolationException on the exception or its
 * root cause, then data access errors, then conversion errors. Database errors are told apart by a
 * case-insensitive substring search over the message of the exception and of each cause below it.
 * Each fragment list mixes wording from several databases, including Oracle ORA- codes.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.utils.StringUtils;
import br.com.ralronex.core.validation.EloViolation;

import com.github.tennaito.rsql.misc.ArgumentFormatException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException;

public final class ExceptionTranslation {

	public static final String FK_VIOLATION_ON_DELETE = "Este registro não pode ser excluído. Existem outros registros que dependem dele.";
	public static final String FK_VIOLATION = "Violação de Integridade Referencial. Registro não foi encontrado.";
	public static final String PK_VIOLATION = "Chave Primária ou única já existente. Registro não pode ser duplicado.";
	public static final String REQUIRED_FIELD = "Campo nulo não permitido.";
	public static final String DATA_ACCESS_ERROR = "Erro desconhecido ao acessar dados.";
	public static final String ENTITY_CONVERTER_ERROR = "Erro ao converter entidade.";
	public static final String VALUE_CONVERTER_ERROR = "Erro ao converter valor.";


	/**
	 * A match on any one fragment, anywhere in the cause chain, picks the message;
	 * DELETE_OPERATION is tested first, so a delete message that also mentions a unique index
	 * still gives the delete text.
	 */
	private static final String[] DELETE_OPERATION = new String [] {"delete from ", "ORA-02292", "is still referenced from table"};
	private static final String[] PRIMARY_KEY_VIOLATION = new String [] {"Unique index or primary key", "ORA-00001", "duplicate key value violates unique constraint"};
	private static final String[] NOT_NULL_VIOLATION = new String [] {"NULL not allowed", "ORA-01400", "violates not-null constraint"};
	/**
	 * Every NUMERIC_VALUE entry starts with this fragment, so fromConverterException must test
	 * NUMERIC_VALUE first or numeric failures would get the generic conversion message.
	 */
	private static final String[] ARGUMENT_FORMAT = new String [] {"to type class java.lang."};
	private static final String[] NUMERIC_VALUE = new String [] {
			"to type class java.lang.Long",
			"to type class java.lang.Integer",
			"to type class java.math.BigDecimal"
	};

	private ExceptionTranslation() {}
	
	public static Exception translateIfNecessary(Exception ex) {

		// A Spring DataAccessException whose direct cause is Hibernate's
		// ConstraintViolationException also passes isDataAccessException, so this test must come
		// first to yield the specific constraint message.
		if (isConstraintViolation(ex)) {
           return convertToEloDatabaseException(ex);
        }

		// This is the javax.validation type, which is different from the Hibernate exception of
		// the same simple name tested above.
		ConstraintViolationException exception = extractConstraintViolation(ex);
		if (Objects.nonNull(exception)) {
			return convertToEloValidationException(exception);
		}

		if (ExceptionTranslation.isDataAccessException(ex)) {
			return fromDataAccessException(ex);
		} else if (isConverterException(ex)) {
			return fromConverterException(ex);
		}
			
		// Unmatched exceptions come back as given; a null input also passes through every test and
		// returns null.
		return ex;
	}

	private static Exception fromConverterException(Exception ex) {
		// A NumberFormatException gets the numeric message even when no message fragment matches.
		if (exceptionHasMessages(ex, NUMERIC_VALUE) || (ex instanceof NumberFormatException)) {
			return new EloDatabaseException("Valor informado deve ser númerico.", ex);
		} else if (exceptionHasMessages(ex, ARGUMENT_FORMAT)) {
			return new EloDatabaseException(VALUE_CONVERTER_ERROR, ex);
		}
		// Reached, for example, by an HttpMessageNotWritableException whose messages match neither
		// list.
		return new EloDatabaseException(ENTITY_CONVERTER_ERROR, ex);
	}

	private static boolean isConverterException(Exception ex) {
		if (Objects.isNull(ex)) {
			return false;
		}  else {
			return ex instanceof HttpMessageNotWritableException || ex instanceof ArgumentFormatException || ex instanceof NumberFormatException;
		}
	}

	private static Exception fromDataAccessException(Exception ex) {
		// This length error is the only data access case with its own message; everything else
		// gets DATA_ACCESS_ERROR.
		if (exceptionHasMessages(ex, new String[]{"Value too long for column"})) {
			return new EloDatabaseException("Valor informado é muito longo.", ex);
		} else {
			return new EloDatabaseException(DATA_ACCESS_ERROR, ex);
		}
	}

	public static boolean isDataAccessException(Throwable ex) {
		if (Objects.isNull(ex)) {
			return false;
		} else {
			// Plain JDBC SQLException counts as well as Spring's DataAccessException hierarchy.
			return ex instanceof SQLException || ex instanceof DataAccessException;
		}
	}

	private static Exception convertToEloDatabaseException(Exception ex) {
        // For example, a cause reading "... is still referenced from table ..." gives
        // FK_VIOLATION_ON_DELETE; a case matching no list, such as a
        // JpaObjectRetrievalFailureException without these fragments, ends as FK_VIOLATION.
        if (exceptionHasMessages(ex, DELETE_OPERATION)) {
            return new EloDatabaseException(FK_VIOLATION_ON_DELETE, ex);
        } else if (exceptionHasMessages(ex, PRIMARY_KEY_VIOLATION)) {
            return new EloDatabaseException(PK_VIOLATION, ex);
        } else if (exceptionHasMessages(ex, NOT_NULL_VIOLATION)) {
            return new EloDatabaseException(REQUIRED_FIELD, ex);
        }
        return new EloDatabaseException(FK_VIOLATION, ex);
    }

	private static Exception convertToEloValidationException(ConstraintViolationException constraintViolationException) {
    	List<EloViolation> eloViolations = new ArrayList<>();

		// Produces one EloViolation per violation, in the iteration order of the violation set.
		for (ConstraintViolation<?> violation : constraintViolationException.getConstraintViolations()) {

			eloViolations.add(new EloViolation(
					violation.getMessage(),
					violation.getPropertyPath().toString(),
					violation.getPropertyPath().toString(),
					violation.getRootBeanClass()));
		}

		return new EloValidationException("Validação", eloViolations);
	}

	private static ConstraintViolationException extractConstraintViolation(Exception ex) {
		if (Objects.isNull(ex)) {
			return null;
		}

		if (ex instanceof ConstraintViolationException)
			return (ConstraintViolationException) ex;

        // Only the exception itself and the deepest cause are checked, so a
        // ConstraintViolationException in the middle of the chain is not found.
        Throwable rootCause = ExceptionUtils.getRootCause(ex);
		if (rootCause instanceof ConstraintViolationException)
			return (ConstraintViolationException) rootCause;

		return null;
	}

	/**
	 * Recurses through getCause until the chain ends in null, so a fragment in any wrapped cause
	 * counts as a match.
	 */
	private static boolean exceptionHasMessages(Throwable exception, String[] mensagens) {
	    if (Objects.isNull(exception)) {
	        return false;
        }

        if (StringUtils.containsAnyIgnoreCase(exception.getMessage(), mensagens)) {
	        return true;
        }

		return exceptionHasMessages(exception.getCause(), mensagens);
	}
	
	private static boolean isConstraintViolation(Exception ex) {
        if (Objects.isNull(ex)) {
            return false;
        }
        
		// Only the direct cause is checked for Hibernate's ConstraintViolationException, not
		// deeper causes.
		boolean isJpaException = ex instanceof JpaObjectRetrievalFailureException;
        boolean isSpringException = Objects.nonNull(ex.getCause())
				&& ex.getCause() instanceof org.hibernate.exception.ConstraintViolationException;

        return isJpaException || isSpringException;
	}
	
	
}
