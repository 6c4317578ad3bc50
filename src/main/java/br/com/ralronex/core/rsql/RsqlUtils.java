/*
 * Turns an RSQL search string into Envers audit criteria: transformToAuditQuery builds a revisions
 * query for an entity, parses the search and lets AuditCriterionVisitor walk the tree, turning AND
 * and OR nodes into conjunctions and disjunctions and each comparison into a property criterion.
 * Each selector resolves to a revision-type, revision-property, id or entity-property criterion,
 * and its arguments are converted to the Java type of the matching field before comparing.
 */
package br.com.ralronex.core.rsql;

import com.github.tennaito.rsql.misc.ArgumentParser;
import com.github.tennaito.rsql.misc.DefaultArgumentParser;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.NoArgRSQLVisitorAdapter;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.lang.reflect.Field;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.hibernate.envers.query.criteria.AuditProperty;
import org.hibernate.envers.query.criteria.ExtendableCriterion;

/**
 * Traduz uma busca RSQL em criterios de uma consulta de revisoes do Envers.
 */
public final class RsqlUtils {

	private static final String REVISION_PREFIX = "rev.";
	private static final String REVISION_TYPE = "rev.revtype";
	private static final String WILDCARD = "*";

	private RsqlUtils() {
	}

	/**
	 * Consulta das revisoes de {@code entity} (entidade, revisao e tipo da revisao por linha), com
	 * a busca RSQL como criterio; busca vazia nao filtra. Seletores: {@code rev.revtype} e o tipo
	 * da revisao, {@code rev.<campo>} um campo da revisao, o campo id o id da entidade e os demais
	 * campos da entidade.
	 */
	public static AuditQuery transformToAuditQuery(EntityManager entityManager, String search, Class<?> entity,
			Class<?> revision) {
		// With selectEntitiesOnly false each result row is an array of entity, revision and
		// revision type, and selectDeletedEntities true keeps deletions in the result.
		AuditQuery query = AuditReaderFactory.get(entityManager).createQuery().forRevisionsOfEntity(entity, false, true);
		if (StringUtils.isNotBlank(search)) {
			EntityType<?> entityType = entityManager.getMetamodel().entity(entity);
			// Only a single id attribute gets a name; with a composite id idName stays null, so no
			// selector is treated as the id.
			String idName = entityType.hasSingleIdAttribute()
					? entityType.getId(entityType.getIdType().getJavaType()).getName()
					: null;
			query.add(new RSQLParser().parse(search).accept(new AuditCriterionVisitor(entity, revision, idName)));
		}
		return query;
	}

	private static final class AuditCriterionVisitor extends NoArgRSQLVisitorAdapter<AuditCriterion> {

		private final ArgumentParser argumentParser = new DefaultArgumentParser();
		private final Class<?> entity;
		private final Class<?> revision;
		private final String idName;

		private AuditCriterionVisitor(Class<?> entity, Class<?> revision, String idName) {
			this.entity = entity;
			this.revision = revision;
			this.idName = idName;
		}

		@Override
		public AuditCriterion visit(AndNode node) {
			return join(node, AuditEntity.conjunction());
		}

		@Override
		public AuditCriterion visit(OrNode node) {
			return join(node, AuditEntity.disjunction());
		}

		private AuditCriterion join(LogicalNode node, ExtendableCriterion criterion) {
			// Each child is visited recursively, so a search such as a==1;(b==2,c==3) becomes a
			// conjunction holding a disjunction.
			node.getChildren().forEach(child -> criterion.add(child.accept(this)));
			return (AuditCriterion) criterion;
		}

		@Override
		@SuppressWarnings("unchecked")
		public AuditCriterion visit(ComparisonNode node) {
			String selector = node.getSelector();
			AuditProperty<Object> property;
			Class<?> type;
			// The exact revtype selector is tested before the rev. prefix, or it would be looked
			// up as a field of the revision class; this match ignores case, while the prefix test
			// does not.
			if (REVISION_TYPE.equalsIgnoreCase(selector)) {
				property = (AuditProperty<Object>) (AuditProperty<?>) AuditEntity.revisionType();
				type = RevisionType.class;
			} else if (selector.startsWith(REVISION_PREFIX)) {
				String name = selector.substring(REVISION_PREFIX.length());
				property = AuditEntity.revisionProperty(name);
				// Example: rev.userName==x becomes revisionProperty("userName"), typed by the
				// revision class's field of that name.
				type = fieldType(revision, name);
			} else if (selector.equals(idName)) {
				property = AuditEntity.id();
				type = fieldType(entity, selector);
			} else {
				property = AuditEntity.property(selector);
				type = fieldType(entity, selector);
			}

			ComparisonOperator operator = node.getOperator();
			String first = node.getArguments().getFirst();
			// Example: nome==Jo* becomes like("Jo%"); only == and only its first argument are
			// checked for *, and the pattern keeps the raw text without type conversion.
			if (RSQLOperators.EQUAL.equals(operator) && first.contains(WILDCARD)) {
				return property.like(first.replace(WILDCARD, "%"));
			}
			Object[] values = node.getArguments().stream()
					.map(argument -> UUID.class.equals(type) ? UUID.fromString(argument) : argumentParser.parse(argument, type))
					.toArray();
			// Single-value operators use only values[0] and ignore any extra arguments, while =in=
			// and =out= take all of them.
			if (RSQLOperators.EQUAL.equals(operator)) {
				return property.eq(values[0]);
			} else if (RSQLOperators.NOT_EQUAL.equals(operator)) {
				return property.ne(values[0]);
			} else if (RSQLOperators.GREATER_THAN.equals(operator)) {
				return property.gt(values[0]);
			} else if (RSQLOperators.GREATER_THAN_OR_EQUAL.equals(operator)) {
				return property.ge(values[0]);
			} else if (RSQLOperators.LESS_THAN.equals(operator)) {
				return property.lt(values[0]);
			} else if (RSQLOperators.LESS_THAN_OR_EQUAL.equals(operator)) {
				return property.le(values[0]);
			} else if (RSQLOperators.IN.equals(operator)) {
				return property.in(values);
			} else if (RSQLOperators.NOT_IN.equals(operator)) {
				return AuditEntity.not(property.in(values));
			}
			throw new IllegalArgumentException("Operador RSQL não suportado: " + operator);
		}

		private static Class<?> fieldType(Class<?> clazz, String name) {
			// getField with forceAccess true searches the class and its superclasses, non-public
			// fields included; a dotted path such as a.b finds nothing and throws.
			Field field = FieldUtils.getField(clazz, name, true);
			if (field == null) {
				throw new IllegalArgumentException(String.format("Campo %s não encontrado em %s", name, clazz.getSimpleName()));
			}
			return field.getType();
		}

	}

}
