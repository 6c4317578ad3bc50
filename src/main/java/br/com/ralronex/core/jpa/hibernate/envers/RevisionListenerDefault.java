/*
 * Hibernate Envers revision listener that fills in each new revision's audit data and records one
 * change entry for every entity touched in it. newRevision copies a Rabbit audit snapshot into the
 * revision when one is present, and otherwise falls back to extraction driven by the Spring
 * Environment. entityChanged describes the changed entity by simple name, caption, table name,
 * class name and event type, and adds that entry to the same revision object.
 */
package br.com.ralronex.core.jpa.hibernate.envers;

import br.com.ralronex.core.audit.AuditDataExtractor;
import br.com.ralronex.core.audit.RabbitAuditContext;
import br.com.ralronex.core.audit.RabbitAuditSnapshot;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.io.Serializable;
import java.util.Optional;

import javax.persistence.Table;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.envers.EntityTrackingRevisionListener;
import org.hibernate.envers.RevisionType;
import org.springframework.core.env.Environment;

@Slf4j
public class RevisionListenerDefault implements EntityTrackingRevisionListener {

    /**
     * When empty, unannotated entities get their lowercased simple class name as the table name.
     */
    private final Optional<PhysicalNamingStrategy> physicalNamingStrategy;
    private final AuditDataExtractor auditDataExtractor;

    public RevisionListenerDefault(final Optional<PhysicalNamingStrategy> physicalNamingStrategy, final Environment environment) {
        this.physicalNamingStrategy = physicalNamingStrategy;
        this.auditDataExtractor = new AuditDataExtractor(environment);
    }

    @Override
    public void newRevision(final Object revisionEntity) {
        // Envers passes the revision entity as Object, and the cast requires it to be a Revision,
        // otherwise a ClassCastException is thrown.
        final var revision = (Revision) revisionEntity;
        final RabbitAuditSnapshot snapshot = RabbitAuditContext.get();
        // Dados capturados no contexto do Rabbit têm precedência sobre a extração padrão
        if (snapshot != null) {
            snapshot.copyTo(revision);
            // Returning here means the extractor never runs for this revision, so the snapshot
            // values are not overwritten.
            return;
        }
        this.auditDataExtractor.populate(revision);
    }

    @Override
    public void entityChanged(final Class entityClass, final String entityName, final Serializable entityId, final RevisionType revisionType, final Object revisionEntity) {

        final var className = entityClass.getName();
        final var simpleClassName = entityClass.getSimpleName();

        final var revchangesEnvers = new RevchangesEnversDTO();
        revchangesEnvers.setEntityName(simpleClassName);
        // With no @Caption, the description repeats the simple class name, for example "Pedido".
        revchangesEnvers.setDescricao(extractCaption(entityClass, simpleClassName));
        revchangesEnvers.setTableName(extractTableName(entityClass, simpleClassName));
        revchangesEnvers.setClassName(className);
        revchangesEnvers.setTipoEvento(fromRevisionType(revisionType));

        final var revision = (Revision) revisionEntity;
        revision.addRevchanges(revchangesEnvers);
    }

    private String extractCaption(final Class<?> entityClass, final String defaultCaption) {
        return Optional.ofNullable(entityClass.getAnnotation(Caption.class))
                .map(Caption::value)
                .orElse(defaultCaption);
    }


    private String extractTableName(final Class<?> entityClass, final String defaultTableName) {
        return Optional.ofNullable(entityClass.getAnnotation(Table.class))
                .map(Table::name)
                .filter(name -> !name.isEmpty())
                .orElseGet(() -> physicalNamingStrategyToTableName(defaultTableName));
    }

    private String physicalNamingStrategyToTableName(final String defaultTableName) {
        return physicalNamingStrategy
                .map(strategy -> strategy
                        .toPhysicalTableName(Identifier.toIdentifier(defaultTableName), null)
                        .getText())
                .orElse(defaultTableName.toLowerCase());
    }

    private RevisionTipoEvento fromRevisionType(final RevisionType revisionType) {
        // A null revisionType makes this switch throw a NullPointerException.
        return switch (revisionType) {
            case ADD -> RevisionTipoEvento.ADICAO;
            case MOD -> RevisionTipoEvento.EDICAO;
            case DEL -> RevisionTipoEvento.REMOCAO;
        };
    }

}
