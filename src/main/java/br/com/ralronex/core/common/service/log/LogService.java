/*
 * Reads Hibernate Envers audit history for an entity chosen by its simple class name. It turns
 * that history into paged revision lists, a metamodel for filtering, and field-by-field diffs
 * between a revision and the one before it. Entity types are resolved through getClassByName on
 * the JPA metamodel. Ids arrive as JSON and are parsed by parseEntityId, then matched against
 * audit rows through getIdValue. The diff path runs getCompare*, then innerGetCompare, then
 * innerFindRevisionDiff, which flattens both snapshots to JSON paths and labels each path with
 * captions from getModel. Revchanges rows are searched separately, with composed JPA
 * Specifications shared by a paged content query and a distinct count.
 */
package br.com.ralronex.core.common.service.log;

import br.com.ralronex.core.common.dto.EntityIdDTO;
import br.com.ralronex.core.common.dto.log.LogSearchFilter;
import br.com.ralronex.core.common.dto.log.RevisionCompare;
import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.dto.log.RevisionObject;
import br.com.ralronex.core.common.interfaces.RevisionFieldProvider;
import br.com.ralronex.core.domain.support.EloEntity;
import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.enumerable.EnumValue;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.exception.InconsistentDataException;
import br.com.ralronex.core.exception.RestException;
import br.com.ralronex.core.jpa.hibernate.HibernateProxyUtils;
import br.com.ralronex.core.jpa.hibernate.envers.Revchanges;
import br.com.ralronex.core.jpa.hibernate.envers.Revision;
import br.com.ralronex.core.jpa.hibernate.envers.RevisionReader;
import br.com.ralronex.core.jpa.hibernate.envers.TipoEventoConverter;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.RsqlUtils;
import br.com.ralronex.core.utils.DateUtils;
import br.com.ralronex.core.utils.EloPage;
import br.com.ralronex.core.utils.ReflectionUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EmbeddedId;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditProperty;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for querying revision logs using Hibernate Envers.
 *
 * <p>
 * Key features:
 * <ul>
 *   <li>Paginated log queries with sorting via {@code getLog(String, String, Pageable)}</li>
 *   <li>Comparison of a revision with the previous revision of an entity</li>
 *   <li>Paginated search of Revchanges records</li>
 *   <li>JSON serialization of audit data via {@code RevisionReader.objectMapperFactory()}</li>
 * </ul>
 *
 * @see RevisionReader
 * @see org.hibernate.envers.AuditReader
 * @see AuditQueryCustomizer
 *
 */
@Slf4j
@Service
@Transactional(readOnly = true)
public class LogService {

    /**
     * One shared mapper serves three jobs: serializing compare results, flattening entity
     * snapshots before diffing, and converting JSON id nodes into id objects. All three therefore
     * follow the configuration of RevisionReader.objectMapperFactory().
     */
    private final ObjectMapper objectMapper = RevisionReader.objectMapperFactory();

    private final EntityManager entityManager;

    /**
     * Depth passed to HibernateProxyUtils.initializeProxysWithDepth for both the actual and the
     * previous snapshot in innerGetCompare. Both sides are prepared the same way before they are
     * flattened and compared.
     */
    private static final int MAX_DEPTH = 1;
    /**
     * Length of the canonical UUID text form, 8-4-4-4-12 hex digits plus four hyphens.
     * parseEntityId sends any 36-character text id to UUID.fromString, which throws
     * IllegalArgumentException when the text is not in that form.
     */
    private static final int UUID_SIZE = 36;

    public LogService(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    private static final String CAPTION_SEPARATOR = " > ";
    /**
     * Matches one segment of a flattened JSON key: a name made of letters or underscores, with an
     * optional [n] index. For "itens[0]", group 1 is "itens" and group 2 is "[0]". A segment with
     * digits or other characters in its name, such as "campo2", does not match.
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("([a-zA-Z_]+)(\\[\\d+])?");
    /**
     * Removes array indexes from flattened keys so they can be looked up in the metamodel. For
     * example, "itens[0].valor" becomes "itens.valor".
     */
    private static final Pattern ARRAY_INDEX_PATTERN = Pattern.compile("\\[\\d+]");

    /**
     * The row handling below reads rev[1] as the revision object and rev[2] as the revision type,
     * and getIdValue reads rev[0]. This assumes the RSQL-built query returns Envers
     * entity/revision/type triples.
     */
    public Page<RevisionObject> getLog(String classname, String search, Pageable pageable) {
        var classLog = getClassByName(classname);
        var classRevision = Revision.class;

        // The total is computed on its own query because addProjection turns the query into a
        // count query. A second, fresh query from the same search is built for the page, so the
        // count and the content share one filter.
        Long count = (Long) RsqlUtils.transformToAuditQuery(entityManager, search, classLog.getJavaType(), classRevision)
                .addProjection(AuditEntity.revisionNumber().count())
                .getSingleResult();

        AuditQuery query = RsqlUtils.transformToAuditQuery(entityManager, search, classLog.getJavaType(), classRevision);
        // Pageable offsets are longs. This conversion throws NumberFormatException once the offset
        // exceeds the int range.
        query.setFirstResult(Integer.parseInt(String.valueOf(pageable.getOffset())));
        query.setMaxResults(pageable.getPageSize());
        // Sort orders are applied in the order given. resolveProperty maps any name containing
        // "revtype" to the revision type and treats every other name as a property of the revision
        // entity. Entity fields therefore cannot be used as sort keys here.
        pageable.getSort().forEach(s -> {
            AuditProperty<?> property = resolveProperty(s.getProperty());
            if (s.isDescending()) {
                query.addOrder(property.desc());
            } else {
                query.addOrder(property.asc());
            }
        });

        List<Object[]> queryList = query.getResultList();
        List<RevisionObject> revisions = queryList.stream()
                .map(rev -> RevisionObject.builder()
                        .object(rev[1])
                        .revType(rev[2])
                        .id(getIdValue(classLog, rev))
                        .build())
                .toList();

        return new PageImpl<>(revisions, pageable, count);
    }

    /**
     * Always returns a present Optional. An unknown class name fails earlier, in getClassByName.
     */
    public Optional<MetaModel> getModel(String classname) {
        var classLog = getClassByName(classname);

        // Load entity metamodel
        var metaModel = MetaModelLoader.newMetaModel(classLog.getJavaType());

        // Load revision metamodel
        var metaModelRevision = MetaModelLoader.newMetaModel(Revision.class);

        // Prefix revision fields with "rev."
        for (MetaModelField field : metaModelRevision.getFields().values()) {
            // Revision fields get a "rev." prefix in their full path. Their map keys are
            // unprefixed, so an entity field with the same key keeps its entry below.
            field.setFieldFullPath(String.format("rev.%s", field.getFieldFullPath()));
        }

        // Add synthetic field for revision type (ADD/MOD/DEL filter)
        var revisionType = new MetaModelField();
        revisionType.setCaption("Tipo Movimento");
        revisionType.setFieldFullPath("rev.revtype");
        revisionType.setFieldPath("revtype");
        revisionType.setEnumOptions(Arrays.asList(
                new EnumValue("ADD", "Adição", null),
                new EnumValue("MOD", "Edição", null),
                new EnumValue("DEL", "Remoção", null)));

        // The synthetic entry goes in first, and revision fields are merged with putIfAbsent.
        // Entity fields and "revisionType" therefore win over revision fields under the same key.
        // For example, an entity "id" keeps its own entry, while the revision "id" is dropped.
        metaModel.getFields().put("revisionType", revisionType);
        metaModelRevision.getFields().forEach(metaModel.getFields()::putIfAbsent);

        return Optional.of(metaModel);
    }

    /**
     * Get the comparison between a revision and the previous revision of an entity by parsing the entityId.
     *
     * @param classname Simple class name of the entity.
     * @param revisionNumber The revision number to compare.
     * @param entityId The entity ID as received.
     */
    public RevisionCompare getCompare(final String classname, final Long revisionNumber, final EntityIdDTO entityId) throws JsonProcessingException {
        EntityType<?> classByName = getClassByName(classname);
        // Turns the incoming JSON id into the type the entity declares (UUID, numeric, @EmbeddedId
        // or @IdClass instance) before any audit row is matched against it.
        Object parsedId = parseEntityId(entityId.id(), classByName);
        return getCompareWithParsedId(classname, revisionNumber, parsedId);
    }

    @SneakyThrows
    public String getCompareAsJson(final String classname, final Long revisionNumber, final Object id) {
        // This overload skips parseEntityId. The id is used as given, and findObject parses it
        // only when it is a String and the revision holds more than one row of this type.
        return objectMapper.writeValueAsString(getCompareWithParsedId(classname, revisionNumber, id));
    }

    @SneakyThrows
    public String getCompareAsJson(final String classname, final Long revisionNumber, final EntityIdDTO entityId) {
        return objectMapper.writeValueAsString(getCompare(classname, revisionNumber, entityId));
    }

    /**
     * Get the comparison between a revision and the previous revision of an entity using a specific entity ID.
     *
     * @param classname Simple class name of the entity.
     * @param revisionNumber The revision number to compare.
     * @param id The entity ID value.
     */
    public RevisionCompare getCompareWithParsedId(final String classname, final Long revisionNumber, final Object id) {
        // Loads every row of this entity type at exactly this revision, including deleted ones
        // (third argument true), then picks the row for the id. When the revision holds a single
        // row of the type, findObject returns it without comparing ids.
        var reader = AuditReaderFactory.get(entityManager);
        var classByName = getClassByName(classname);
        var auditQueryActual = reader.createQuery()
                .forRevisionsOfEntity(classByName.getJavaType(), false, true);
        List<Object[]> resultList = auditQueryActual
                .add(AuditEntity.revisionNumber().eq(revisionNumber))
                .getResultList();
        var actual = findObject(id, classByName, resultList, revisionNumber);
        return innerGetCompare(revisionNumber, actual, classByName, reader);
    }

    /**
     * The customizer adds its conditions after the revision-number filter. It must narrow the
     * result itself: when several rows remain, only the first is compared. An empty result is
     * logged and yields an empty RevisionCompare instead of an exception.
     */
    public RevisionCompare getCompareWithCustomQuery(String classname, Long revisionNumber, AuditQueryCustomizer queryCustomizer) {
        var reader = AuditReaderFactory.get(entityManager);
        var classByName = getClassByName(classname);

        var auditQueryActual = reader.createQuery().forRevisionsOfEntity(classByName.getJavaType(), false, true);
        // Add the base condition and allow customization
        auditQueryActual.add(AuditEntity.revisionNumber().eq(revisionNumber));
        queryCustomizer.customize(auditQueryActual);

        List<Object[]> resultList = auditQueryActual.getResultList();

        if (resultList.isEmpty()) {
            log.error("Não foi encontrado nenhum objeto para a classe {} na revisao {}", classname, revisionNumber);
            return RevisionCompare.builder().build();
        }

        var actual = resultList.getFirst();
        return innerGetCompare(revisionNumber, actual, classByName, reader);
    }

    private RevisionCompare innerGetCompare(Long revisionNumber, Object[] actual, EntityType<?> classByName, AuditReader reader) {
        var entity = actual[0];
        // Proxies are initialized before the snapshot is serialized for flattening, so lazy
        // associations down to MAX_DEPTH can be read as values.
        entity = HibernateProxyUtils.initializeProxysWithDepth(entity, entityManager, MAX_DEPTH);

        // Extract the actual entity ID (handles @EmbeddedId vs simple @Id)
        var entityId = extractId(entity, getIdValue(classByName, actual));

        // The third argument is false, so deleted rows are excluded. A DEL revision earlier in the
        // history cannot serve as the "before" snapshot.
        var auditQueryBefore = reader.createQuery()
                .forRevisionsOfEntity(classByName.getJavaType(), false, false);
        List<Object[]> before = auditQueryBefore
                .add(AuditEntity.revisionNumber().lt(revisionNumber))
                .add(AuditEntity.id().eq(entityId))
                .setMaxResults(1)
                .addOrder(AuditEntity.revisionNumber().desc())
                .getResultList();

        // When no earlier row exists, as when the entity was added in this revision, the
        // comparison falls back to a newly constructed instance built through the no-arg
        // constructor. Every field then compares against default values. Any construction failure,
        // including a RuntimeException, becomes an IllegalArgumentException.
        var beforeObject = before.stream()
                .findFirst()
                .map(e -> HibernateProxyUtils.initializeProxysWithDepth(e[0], entityManager, MAX_DEPTH))
                .orElseGet(() -> {
                    try {
                        return Optional.of(Class.forName(classByName.getJavaType().getName()).newInstance());
                    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | RuntimeException e ) {
                        throw new IllegalArgumentException(String.format("Não foi possível construir a classe %s", classByName.getName()));
                    }
                });
        // The revision type comes from index 2 of the Envers triple and is passed on in its text
        // form.
        var revisionType = actual[2].toString();
        return RevisionCompare.of(revisionType, entity, beforeObject);
    }

    /**
     * Extrai o valor do ID de uma entidade, lidando com @EmbeddedId.
     * <p>
     * Se a entidade possuir um campo {@code @EmbeddedId} na hierarquia, retorna o valor desse campo;
     * caso contrário, retorna o resultado de {@code getId()}.
     *
     * @param entity A entidade da qual extrair o ID
     * @param entityId O resultado do extrator genérico (obtido via {@code getIdValue}), usado nas mensagens de erro
     * @return O valor do ID para uso em queries do Envers
     */
    private Object extractId(Object entity, Object entityId) {
        Field embeddedIdField = findEmbeddedIdInHierarchy(entity.getClass());

        if (embeddedIdField != null) {
            embeddedIdField.setAccessible(true);
            try {
                return embeddedIdField.get(entity);
            } catch (IllegalAccessException e) {
                throw new InconsistentDataException(
                    "Não foi possível extrair o embedded ID do objeto do tipo %s com identificador %s"
                        .formatted(entity.getClass().getSimpleName(), entityId));
            }
        }

        // Reached only when no @EmbeddedId field exists in the hierarchy. Reflection failures
        // while calling getId become InconsistentDataException, with the getIdValue result quoted
        // as the identifier.
        var getIdMethod = ReflectionUtils.findMethod(entity.getClass(), "getId");
        try {
            return getIdMethod.invoke(entity);
        } catch (IllegalAccessException | InvocationTargetException e) {
        throw new InconsistentDataException(
            "Não foi possível extrair o id do objeto do tipo %s com identificador %s"
                .formatted(entity.getClass().getSimpleName(), entityId));
        }
    }

    /**
     * Searches the entity class hierarchy for a field annotated with {@link EmbeddedId}.
     * Traverses the class hierarchy from the given class up to Object.
     *
     * @param clazz The entity class to search
     * @return The embedded ID field, or null if not found
     */
    private Field findEmbeddedIdInHierarchy(Class<?> clazz) {
        // Walks from the class up toward Object and returns the first annotated field found.
        // Returns null when none exists; callers read null as "no embedded id".
        Class<?> currentClass = clazz;
        while (currentClass != null && currentClass != Object.class) {
            Field[] embeddedIdFields = FieldUtils.getFieldsWithAnnotation(currentClass, EmbeddedId.class);
            if (embeddedIdFields.length > 0) {
                return embeddedIdFields[0];
            }
            currentClass = currentClass.getSuperclass();
        }
        return null;
    }

    public List<RevisionDiffDTO> findRevisionDiffs(String className, Long rev, boolean mostrarDetalhes, EntityIdDTO entityId) throws JsonProcessingException {
        // Parses the DTO id first, then diffs. The overload below lets a customizer choose the row
        // instead of an id.
        RevisionCompare compare = getCompare(className, rev, entityId);
        return innerFindRevisionDiff(className, mostrarDetalhes, compare);
    }

    public List<RevisionDiffDTO> findRevisionDiffs(final String className, final Long rev, final boolean mostrarDetalhes, final AuditQueryCustomizer queryCustomizer) {
        var compare = getCompareWithCustomQuery(className, rev, queryCustomizer);
        return innerFindRevisionDiff(className, mostrarDetalhes, compare);
    }

    private List<RevisionDiffDTO> innerFindRevisionDiff(String className, boolean mostrarDetalhes, RevisionCompare compare) {
        // getModel never returns empty for a resolved class, so a missing class fails here through
        // getClassByName's not-found exception.
        var metaModel = getModel(className).orElseThrow(RestException::notFound);

        var beforeMap = objectToFlattenedMap(compare.getBefore());
        var actualMap = objectToFlattenedMap(compare.getActual());

        // The key union is collected into a Set. A path present on only one side still produces a
        // row, and paths present on both sides appear once.
        var keys = Stream.concat(beforeMap.keySet().stream(), actualMap.keySet().stream())
                .collect(Collectors.toSet());

        return keys.stream()
                .map(key -> createLogDetalhe(key, beforeMap, actualMap, metaModel))
                .filter(detalhe -> mostrarDetalhes || !StringUtils.equals(detalhe.oldValue(), detalhe.newValue()))
                .sorted(Comparator.comparing(RevisionDiffDTO::field))
                .toList();
    }

    /**
     * Parses the entity ID node into the appropriate format.
     * It handles different types of @Id(EmbeddedId, IdClass, ...).
     *
     * @param entityId The entity ID as JsonNode.
     * @param entityType The EntityType to understand how to parse the ID.
     * @return The parsed ID as an Object (can be UUID, Long, or a composite object).
     * @throws JsonProcessingException if the ID cannot be parsed.
     */
    public Object parseEntityId(final JsonNode entityId, final EntityType<?> entityType) throws JsonProcessingException {
        // The checks run in order: @EmbeddedId, then @IdClass, then 36-character text as a UUID,
        // then integral or other text converted to the declared id type. Composite types are tried
        // first because their JSON form is an object that the simple-id branches cannot read.
        if (hasEmbeddedId(entityType)) {
            Class<?> embeddedIdClass = getEmbeddedIdClass(entityType);
            return objectMapper.treeToValue(entityId, embeddedIdClass);
        }
        if (hasIdClass(entityType)) {
            Class<?> classIdClass = getIdClass(entityType);
            return objectMapper.treeToValue(entityId, classIdClass);
        }

        // Any 36-character text is sent to UUID.fromString, even when the declared id type is not
        // UUID. Shorter or longer text continues to the conversion below.
        if (entityId.isTextual() && entityId.asText().length() == UUID_SIZE) {
            return UUID.fromString(entityId.asText());
        }

        // Integral numbers and other text, such as a numeric string or a string key, are converted
        // to the entity's declared id type, e.g. Integer or Long, through Jackson.
        if (entityId.isIntegralNumber() || entityId.isTextual()) {
            // Convert the value to the entity's ID type
            var idJavaType = entityType.getIdType().getJavaType();
            try {
                // A failed conversion, such as "abc" for a Long id, is rethrown as
                // IllegalArgumentException with the node in the message, without the Jackson
                // exception as its cause.
                return objectMapper.treeToValue(entityId, idJavaType);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Formato de ID não suportado: " + entityId);
            }
        }

        // Reached for booleans, floating-point numbers, objects, arrays and nulls when the entity
        // has a simple id.
        throw new IllegalArgumentException("Formato de ID não suportado: " + entityId);
    }

    /**
     * Checks if the entity has an embedded ID (@EmbeddedId), searching the full class hierarchy.
     *
     * @param entityType The entity type to check.
     * @return true if has @EmbeddedId, false otherwise.
     */
    private boolean hasEmbeddedId(EntityType<?> entityType) {
        return findEmbeddedIdInHierarchy(entityType.getJavaType()) != null;
    }

    /**
     * Checks if the entity has a composite ID (@IdClass).
     *
     * @param entityType The entity type to check.
     * @return true if has @IdClass, false otherwise.
     */
    private boolean hasIdClass(EntityType<?> entityType) {
        // Looks only at the annotation as reported on the entity's own Java type.
        return entityType.getJavaType().isAnnotationPresent(IdClass.class);
    }

    /**
     * Retrieves the @EmbeddedId class from a complex ID by searching the full class hierarchy.
     *
     * @param entityType The entity type.
     * @return The embedded ID class.
     */
    private Class<?> getEmbeddedIdClass(EntityType<?> entityType) {
        Field embeddedIdField = findEmbeddedIdInHierarchy(entityType.getJavaType());
        if (embeddedIdField != null) {
            return embeddedIdField.getType();
        }

        throw new IllegalArgumentException(
                String.format("Nenhum campo @EmbeddedId encontrado na classe %s", entityType.getName())
        );
    }

    /**
     * Retrieves the @IdClass from a complex ID.
     *
     * @param entityType The entity type.
     * @return The ID class.
     */
    private Class<?> getIdClass(EntityType<?> entityType) {
        var entityClass = entityType.getJavaType();
        IdClass idClassAnnotation = entityClass.getAnnotation(IdClass.class);
        if (idClassAnnotation != null) {
            return idClassAnnotation.value();
        }

        throw new IllegalArgumentException(
                String.format("Nenhuma anotação @IdClass encontrada na classe %s", entityType.getName())
        );
    }

    public List<Map<String, RevisionFieldDTO>> findRevisionsInRevchange(String entity, Long rev, RevisionTipoEvento tipoEvento) {
        // Both arguments are required. A null rev or a blank entity name fails before any query
        // runs.
        if (Objects.isNull(rev) || StringUtils.isBlank(entity)) {
            throw new IllegalArgumentException("Rev e entity não podem ser nulos ou vazios.");
        }

        var entityType = getClassByName(entity);
        var clazz = entityType.getJavaType();
        // Fetches the rows of this type that changed in revision rev with the requested event
        // kind. Each row then becomes one ordered map of display fields.
        var revisions = this.findRevisions(rev, clazz, tipoEvento);

        return revisions.stream()
                .map(revision -> this.convertRevisionToAuditoriaMap(revision, entityType))
                .toList();
    }

    /**
     * Requires both filter dates, because validar calls isAfter on the start date. Equal dates are
     * accepted and cover that whole day.
     */
    public EloPage<RevchangesDTO> findAllRevchanges(Pageable pageable, LogSearchFilter searchFilter) {
        LocalDate dataInicio = searchFilter.dataInicio();
        LocalDate dataFim = searchFilter.dataFim();

        validar(dataInicio, dataFim);

        // The same Specification instance builds both the content query and the count query, so
        // the reported total matches the filtered rows.
        Specification<Revchanges> specification = buildSpecification(searchFilter);
        List<RevchangesDTO> content = findContentWithPagination(specification, pageable);
        Long total = countTotalRecords(Revchanges.class ,specification);

        return EloPage.from(new PageImpl<>(content, pageable, total));
    }

    private void validar(final LocalDate dataInicio, final LocalDate dataFim) {
        if (dataInicio.isAfter(dataFim)) {
            throw new IllegalArgumentException("A data de início não pode ser maior que a data de fim.");
        }
    }

    /**
     * The date range always applies. The table, user, revision and event-type filters reduce to a
     * neutral conjunction when their value is blank or null.
     */
    private Specification<Revchanges> buildSpecification(LogSearchFilter logSearchFilter) {
        Specification<Revchanges> dateSpecification = buildDateSpecification(logSearchFilter.dataInicio(), logSearchFilter.dataFim());
        Specification<Revchanges> tabelaSpecification = buildTabelaSpecification(logSearchFilter.tabela());
        Specification<Revchanges> usuarioSpecification = buildUsuarioSpecification(logSearchFilter.usuario());
        Specification<Revchanges> revisaoSpecification = buildRevisaoSpecification(logSearchFilter.revisao());
        Specification<Revchanges> tipoEventoSpecification = buildTipoEventoSpecification(logSearchFilter.tipoEvento());

        return dateSpecification
                .and(usuarioSpecification)
                .and(tabelaSpecification)
                .and(revisaoSpecification)
                .and(tipoEventoSpecification);
    }

    private Specification<Revchanges> buildDateSpecification(LocalDate inicio, LocalDate fim) {
        Date dataInicio = DateUtils.fromLocalDate(inicio);
        // The end date is stretched to the end of its day because cb.between is inclusive. A
        // search whose start and end are the same day then returns that whole day, not only its
        // first instant.
        Date dataFim = DateUtils.atEndOfDay(fim);

        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<Revchanges> & Serializable) (root, query, cb) -> {
            // Each specification that needs the revision adds its own inner join. Applied
            // together, the date and user filters join "revision" twice.
            Join<Object, Object> revisionJoin = root.join("revision", JoinType.INNER);
            return cb.between(revisionJoin.get("revisionDate"), dataInicio, dataFim);
        };
    }

    private <T extends Revchanges> Specification<T> buildTabelaSpecification(String tabela) {
        return (Specification<T> & Serializable) (root, query, cb) -> {
            if (StringUtils.isBlank(tabela)) {
                return cb.conjunction();
            }
            return cb.equal(root.get("descricao"), tabela);
        };
    }

    private <T extends Revchanges> Specification<T> buildUsuarioSpecification(String usuario) {
        return (Specification<T> & Serializable) (root, query, cb) -> {
            if (StringUtils.isBlank(usuario)) {
                return cb.conjunction();
            }
            Join<Object, Object> revisionJoin = root.join("revision", JoinType.INNER);
            return cb.equal(revisionJoin.get("userName"), usuario);
        };
    }

    private <T extends Revchanges> Specification<T> buildRevisaoSpecification(Long revisao) {
        return (Specification<T> & Serializable) (root, query, cb) -> {
            if (revisao == null) {
                return cb.conjunction();
            }
            return cb.equal(root.get("rev"), revisao);
        };
    }

    private <T extends Revchanges> Specification<T> buildTipoEventoSpecification(RevisionTipoEvento tipoEvento) {
        return (Specification<T> & Serializable) (root, query, cb) -> {
            if (tipoEvento == null) {
                return cb.conjunction();
            }

            // The enum is converted to the value stored in the tipoEvento column through
            // TipoEventoConverter, not compared by its Java name.
            return cb.equal(root.get("tipoEvento"), TipoEventoConverter.fromTipoEvento(tipoEvento).getRepresentation());
        };
    }

    private List<RevchangesDTO> findContentWithPagination(Specification<Revchanges> specification, Pageable pageable) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Revchanges> query = cb.createQuery(Revchanges.class);
        Root<Revchanges> root = query.from(Revchanges.class);

        query.where(specification.toPredicate(root, query, cb));
        applySort(pageable, root, cb, query);

        // Offset and page size come from the Pageable. The offset is narrowed to int by a cast,
        // while getLog parses it from a string.
        return entityManager.createQuery(query)
                .setFirstResult((int) pageable.getOffset())
                .setMaxResults(pageable.getPageSize())
                .getResultList()
                .stream()
                .map(Revchanges::toDTO)
                .toList();
    }

    /**
     * With no sort, no ORDER BY is added, and row order is left to the database. A dotted property
     * such as "revision.revisionDate" joins the first part and orders by the second. Any part
     * after the second is ignored.
     */
    private <T extends Revchanges> void applySort(Pageable pageable, Root<T> root, CriteriaBuilder cb, CriteriaQuery<T> query) {
        if (pageable.getSort().isUnsorted()) {
            return;
        }

        List<Order> orders = new ArrayList<>();
        for (Sort.Order sortOrder : pageable.getSort()) {
            String property = sortOrder.getProperty();
            Path<?> path;

            if (property.contains(".")) {
                String[] parts = property.split("\\.");
                Join<Object, Object> join = root.join(parts[0], JoinType.INNER);
                path = join.get(parts[1]);
            } else {
                path = root.get(property);
            }

            Order order = sortOrder.isAscending() ? cb.asc(path) : cb.desc(path);
            orders.add(order);
        }

        query.orderBy(orders);
    }

    private <T extends Revchanges>  Long countTotalRecords(Class<T> clazzRevchanges, Specification<T> specification) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
        Root<T> countRoot = countQuery.from(clazzRevchanges);

        // Counts distinct Revchanges roots, so the joins added by the specifications cannot
        // inflate the total.
        countQuery.select(cb.countDistinct(countRoot));
        countQuery.where(specification.toPredicate(countRoot, countQuery, cb));

        return entityManager.createQuery(countQuery).getSingleResult();
    }

    /**
     * A LinkedHashMap keeps "entityId" and "tipoEvento" first. Fields from a RevisionFieldProvider
     * are added afterwards and replace those two entries if they reuse the keys. The id type label
     * is the id's simple class name, for example "Long".
     */
    private Map<String, RevisionFieldDTO> convertRevisionToAuditoriaMap(final Object[] revision, final EntityType<?> entityType) {
        var entityObject = revision[0];
        var revisionType = (RevisionType) revision[2];
        Map<String, RevisionFieldDTO> revisionsInfo = new LinkedHashMap<>();

        Object idEntityObject = getId(entityObject, entityType, revision);
        String tipo = idEntityObject.getClass().getSimpleName();

        revisionsInfo.put("entityId", new RevisionFieldDTO(idEntityObject, tipo, "Id"));
        revisionsInfo.put("tipoEvento", new RevisionFieldDTO(TipoEventoConverter.fromRevisionType(revisionType).name(), RevisionTipoEvento.class.getSimpleName(), "Tipo de Evento"));

        if (entityObject instanceof RevisionFieldProvider auditable) {
            revisionsInfo.putAll(auditable.getRevisionsFields());
        }
        return revisionsInfo;
    }

    private Object getId(Object entity, EntityType<?> entityType, Object[] revision) {
        // Entities extending EloEntity supply their id directly, while all others go through the
        // reflective @IdClass, @Id or @EmbeddedId lookup.
        if (entity instanceof EloEntity<?> eloEntity) {
            return eloEntity.getId();
        }

        // Use getIdValue to handle EmbeddedId and IdClass correctly
        return getIdValue(entityType, revision);
    }

    private List<Object[]> findRevisions(Long rev, Class<?> clazz, RevisionTipoEvento tipoEvento) {
        var auditReader = AuditReaderFactory.get(entityManager);
        // Deleted entities are included (third argument true), so asking for the delete event type
        // still returns the removed rows.
        return auditReader.createQuery()
                .forRevisionsOfEntity(clazz, false, true)
                .add(AuditEntity.revisionNumber().eq(rev))
                .add(AuditEntity.revisionType().eq(TipoEventoConverter.fromTipoEvento(tipoEvento)))
                .getResultList();
    }

    private RevisionDiffDTO createLogDetalhe(String key, Map<String, Object> beforeMap, Map<String, Object> actualMap, MetaModel metaModel) {
        // Missing keys and null values both become "", so an absent path and a null value display
        // the same way.
        var beforeValue = Objects.toString(beforeMap.get(key), "");
        var actualValue = Objects.toString(actualMap.get(key), "");
        var caption = findCaptionByKey(metaModel.getFields(), key);
        var dataType = findDataTypeByKey(metaModel.getFields(), key);

        return RevisionDiffDTO.from(caption, beforeValue, actualValue, dataType);
    }

    @SneakyThrows
    private Map<String, Object> objectToFlattenedMap(final Object obj) {
        // A null snapshot flattens to an empty map. Every path from the other side then shows ""
        // on this side.
        if (Objects.isNull(obj)){
            return new HashMap<>();
        }
        var json = objectMapper.writeValueAsString(obj);
        // JsonFlattener builds keys with "." for nesting and [i] for array elements, for example
        // "endereco.cidade" or "itens[0].valor". The caption and data-type lookups parse exactly
        // that form.
        return JsonFlattener.flattenAsMap(json);
    }

    /**
     * Walks the key one segment at a time while descending the nested metamodel. For example,
     * "endereco.cidade", with captions "Endereço" and "Cidade", yields "Endereço > Cidade". A
     * segment missing from the metamodel shows its raw name, and every segment after it also falls
     * back to raw names.
     */
    private String findCaptionByKey(Map<String, MetaModelField> currentFields, String key) {
        var keyParts = key.split("\\.");
        var captionParts = new ArrayList<String>();
        var fieldsMap = currentFields;

        for (var part : keyParts) {
            var matcher = FIELD_PATTERN.matcher(part);

            // A segment outside FIELD_PATTERN is copied unchanged. The lookup map is emptied, so
            // deeper segments no longer resolve to captions.
            if (!matcher.matches()) {
                captionParts.add(part);
                fieldsMap = Collections.emptyMap();
            } else {
                var fieldName = matcher.group(1);
                var index = Objects.requireNonNullElse(matcher.group(2), "");

                MetaModelField field = fieldsMap.get(fieldName);
                var caption = Optional.ofNullable(field).map(MetaModelField::getCaption).orElse(fieldName);
                // The index is kept literally. For example "itens[0]" becomes "Itens [0]"; a
                // segment without an index is trimmed, so it leaves no trailing space.
                captionParts.add(String.format("%s %s", caption, index).trim());

                // The next segment is looked up among this field's own nested fields. An unknown
                // field leaves an empty map.
                fieldsMap = Optional.ofNullable(field).map(MetaModel::getFields).orElseGet(Collections::emptyMap);
            }
        }

        return String.join(CAPTION_SEPARATOR, captionParts).trim();
    }

    /**
     * Returns null for a blank key, an empty metamodel, or any segment that does not resolve. For
     * example, "itens[0].valor" becomes "itens.valor", and the result is the data type of
     * fields["itens"].fields["valor"].
     */
    private String findDataTypeByKey(Map<String, MetaModelField> fieldsMap, String key) {
        if (StringUtils.isBlank(key) || MapUtils.isEmpty(fieldsMap)) {
            return null;
        }

        var normalizedKey = ARRAY_INDEX_PATTERN.matcher(key).replaceAll("");
        var keyParts = normalizedKey.split("\\.");
        var currentFieldsMap = fieldsMap;

        MetaModelField currentField = null;
        for (String part : keyParts) {

            currentField = currentFieldsMap.get(part);

            if (Objects.isNull(currentField)) {
                return null;
            }

            currentFieldsMap = currentField.getFields();
        }

        return Optional.ofNullable(currentField).map(MetaModel::getDataType).orElse(null);
    }

    /**
     * Matches the entity's simple class name exactly and case-sensitively. If two entities share a
     * simple name, the one the metamodel stream yields first is used. No match throws
     * RestException.notFound().
     */
    private EntityType<?> getClassByName(String classname) {
        return entityManager.getMetamodel().getEntities().stream()
                .filter(e -> Objects.nonNull(e.getJavaType()))
                .filter(e -> e.getJavaType().getSimpleName().equals(classname))
                .findFirst()
                .orElseThrow(RestException::notFound);
    }

    private AuditProperty<?> resolveProperty(String property) {
        // The match is case-insensitive and by substring, so "revtype", "revType" and
        // "rev.revtype" all sort by the Envers revision type. Any other name is passed unchanged
        // as a revision-entity property.
        if (property.toLowerCase().contains("revtype")) {
            return AuditEntity.revisionType();
        }

        return AuditEntity.revisionProperty(property);
    }

    private Object getIdValue(final EntityType<?> classByName, final Object[] object) {
        if (this.hasIdClass(classByName)) {
            try {
                Class<?> idClass = getIdClass(classByName);
                Object entityObject = object[0];
                var idFields = FieldUtils.getFieldsWithAnnotation(classByName.getJavaType(), Id.class);
                return this.extractIdClassValue(classByName, entityObject, idClass, idFields);
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Não foi possível construir o ID composto para a classe %s", classByName.getName()), e);
            }
        }

        Optional<Field> fieldWithId = this.getFieldWithId(classByName);
        return fieldWithId.map(field -> {
            field.setAccessible(true);
            try {
                return field.get(object[0]);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Não foi possível obter o ID da classe %s", classByName.getName()));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(String.format("Não foi possível acessar o ID da classe %s", classByName.getName()));
            }
        }).orElseThrow(() -> new IllegalArgumentException(String.format("Não foi possível encontrar o ID para %s", classByName.getJavaType().getSimpleName())));
    }

    private Object extractIdClassValue(final EntityType<?> classByName, final Object entityObject, final Class<?> idClass, final Field[] idFields)
            throws Exception {
        try {
            // getMethod finds only public methods, inherited ones included. A non-public getId is
            // therefore not found, and the id is built from fields instead.
            var getIdMethod = classByName.getJavaType().getMethod("getId");
            getIdMethod.setAccessible(true);
            return getIdMethod.invoke(entityObject);
        } catch (NoSuchMethodException e) {
            return this.buildIdClassFromFields(idClass, idFields, entityObject);
        }
    }

    private Object buildIdClassFromFields(final Class<?> idClass, final Field[] idFields, final Object entityObject) throws Exception {
        // Requires a no-arg constructor on the id class. Each @Id field's name must also be
        // declared directly in the id class, because getDeclaredField ignores superclasses.
        // Otherwise the exception is wrapped by getIdValue.
        Object idObject = idClass.getDeclaredConstructor().newInstance();
        for (Field idField : idFields) {
            idField.setAccessible(true);
            Object value = idField.get(entityObject);

            Field idClassField = idClass.getDeclaredField(idField.getName());
            idClassField.setAccessible(true);
            idClassField.set(idObject, value);
        }
        return idObject;
    }

    private Optional<Field> getFieldWithId(final EntityType<?> classByName) {
        // Plain @Id takes precedence over @EmbeddedId. With several @Id fields, only the first one
        // found is returned here.
        Optional<Field> idField = Arrays.stream(FieldUtils.getFieldsWithAnnotation(classByName.getJavaType(), Id.class)).findFirst();
        if (idField.isPresent()) {
            return idField;
        }

        // Fallback: search for @EmbeddedId anywhere in the class hierarchy
        Field embeddedIdField = findEmbeddedIdInHierarchy(classByName.getJavaType());
        return Optional.ofNullable(embeddedIdField);
    }

    private Object[] findObject(final Object id, final EntityType<?> classByName, final List<Object[]> resultList, final Long revisionNumber) {
        // A single row is returned at once without checking its id. Id matching only disambiguates
        // when the revision holds several rows of this type.
        if (resultList.size() == 1) {
            return resultList.getFirst();
        }

        // String ids, as they can arrive through the Object overload of getCompareAsJson, are
        // parsed into the declared id type first. Without this step, "42" would never equal a Long
        // id of 42 in the equals check below.
        if (id instanceof String idString) {
            try {
                var jsonNode = objectMapper.getNodeFactory().textNode(idString);
                var normalizedId = this.parseEntityId(jsonNode, classByName);
                return this.findActualObject(normalizedId, classByName, resultList);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(String.format("Não foi possível construir o ID %s para a Revisão %s", idString, revisionNumber), e);
            }
        }

        return this.findActualObject(id, classByName, resultList);
    }

    private Object[] findActualObject(Object id, EntityType<?> classByName, List<Object[]> resultList) {
        // Matching uses equals, so the parsed id must have the same Java type as the stored field.
        // For example, Integer 5 does not match Long 5. Zero or several matches both throw.
        List<Object[]> list = resultList.stream().filter(object -> id.equals(this.getIdValue(classByName, object))).toList();
        if (list.size() == 1) {
            return list.getFirst();
        }

        throw new IllegalArgumentException(String.format("Não foi encontrado revisões para a entity [%s] com id [%s].", classByName.getName(), id.toString()));
    }
}
