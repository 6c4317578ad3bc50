/*
 * Checks that the library's Envers audit fills each revision. The user and application name come
 * from the security context unless a RabbitAuditContext snapshot is set. Each entity changed in
 * the transaction gets one Revchanges row with its entity name, caption, table, class and event
 * type.
 */
package br.com.test.ralronex;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.core.audit.RabbitAuditContext;
import br.com.ralronex.core.audit.RabbitAuditSnapshot;
import br.com.ralronex.core.jpa.hibernate.envers.Revchanges;
import br.com.ralronex.core.jpa.hibernate.envers.Revision;
import br.com.test.ralronex.domain.Cliente;
import br.com.test.ralronex.domain.Produto;
import br.com.test.ralronex.domain.Setor;

import java.util.UUID;

import org.hibernate.envers.RevisionType;
import org.junit.jupiter.api.Test;

class AuditoriaTest extends IntegrationTest {

	@Test
	void aChangeWritesARevisionWithUserApplicationAndOneRevchangesRow() {
		var cliente = new Cliente();
		cliente.setNome("Ana");
		// as() commits the persist in its own transaction and then reads the newest revision, so
		// the revision here is the one this insert wrote.
		Revision revision = as("maria", em -> {
			em.persist(cliente);
			return null;
		});

		assertThat(revision.getUserName()).isEqualTo("maria");
		assertThat(revision.getApplicationName()).isEqualTo("teste-ralronex");
		assertThat(revision.getRevisionDate()).isNotNull();
		assertThat(revision.getRevchanges()).singleElement().satisfies(change -> {
			assertThat(change.getRev()).isEqualTo(revision.getId());
			assertThat(change.getEntityName()).isEqualTo("Cliente");
			assertThat(change.getDescricao()).isEqualTo("Cliente");
			assertThat(change.getTableName()).isEqualTo("cliente");
			assertThat(change.getClassName()).isEqualTo(Cliente.class.getName());
			assertThat(change.getTipoEvento()).isEqualTo(RevisionType.ADD.getRepresentation());
		});
	}

	@Test
	void aRabbitSnapshotWinsAndEveryChangedEntityGetsItsRow() {
		var cliente = new Cliente();
		var produto = new Produto();
		produto.setId(UUID.randomUUID());
		// The snapshot is set on the calling thread before the write and cleared in finally, so a
		// failing write cannot leave it set for later tests.
		RabbitAuditContext.set(new RabbitAuditSnapshot("fila", "outra-aplicacao"));
		Revision revision;
		try {
			revision = as("maria", em -> {
				em.persist(cliente);
				em.persist(produto);
				em.persist(new Setor());
				return null;
			});
		} finally {
			RabbitAuditContext.clear();
		}

		assertThat(revision.getUserName()).isEqualTo("fila");
		assertThat(revision.getApplicationName()).isEqualTo("outra-aplicacao");
		// Produto's expected table name differs from its class name, so each row records the
		// mapped table, one row per changed entity.
		assertThat(revision.getRevchanges()).extracting(Revchanges::getTableName)
				.containsExactlyInAnyOrder("cliente", "tb_produto", "setor");
	}

}
