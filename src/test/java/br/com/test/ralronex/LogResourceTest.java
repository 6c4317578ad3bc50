/*
 * Exercises the audit log REST API under /api/log and LogService against real Envers revisions.
 * Before each test, one user creates a Cliente and another renames it, giving a creation revision
 * and an edit revision whose ids the tests use. The endpoints page a class's revisions by RSQL
 * search, describe its fields, compare a revision with the one before and list Revchanges rows by
 * filter. They also map the fields of a revision and list field differences. Errors go through the
 * library's exception handling.
 */
package br.com.test.ralronex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.core.common.service.log.LogService;
import br.com.ralronex.core.jpa.hibernate.envers.Revision;
import br.com.test.ralronex.domain.Cliente;
import br.com.test.ralronex.domain.ItemPedido;
import br.com.test.ralronex.domain.Produto;
import br.com.test.ralronex.domain.Setor;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.hibernate.envers.query.AuditEntity;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class LogResourceTest extends IntegrationTest {

	@Autowired
	private LogService logService;

	private Cliente cliente;
	private Revision criacao;
	private Revision edicao;

	/**
	 * Two separate as() calls commit two transactions, so the rename is a distinct MOD revision
	 * after the ADD one.
	 */
	@BeforeEach
	void criarEditar() {
		cliente = new Cliente();
		cliente.setNome("Ana");
		cliente.setIdade(30);
		cliente.setEndereco(new Cliente.Endereco("Recife"));
		criacao = as("maria", em -> {
			em.persist(cliente);
			return null;
		});
		edicao = as("joao", em -> {
			em.find(Cliente.class, cliente.getId()).setNome("Ana Maria");
			return null;
		});
	}

	@Test
	void getLogPagesTheRevisionsOfAClass() throws Exception {
		// as() commits, so revisions written by other tests remain; the search narrows to this
		// client. Sorting by id descending puts the edit first, with object holding the revision's
		// id and user.
		mockMvc.perform(get("/api/log/Cliente").param("search", "id==" + cliente.getId()).param("sort", "id,desc"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.totalElements").value(2))
				.andExpect(jsonPath("$.content[0].object.id").value(edicao.getId()))
				.andExpect(jsonPath("$.content[0].object.userName").value("joao"))
				.andExpect(jsonPath("$.content[0].revType").value("MOD"))
				.andExpect(jsonPath("$.content[0].id").value(cliente.getId()))
				.andExpect(jsonPath("$.content[1].revType").value("ADD"));
	}

	@Test
	void getModelListsTheEntityAndRevisionFields() throws Exception {
		// Embedded fields are nested with a dotted full path and enum options follow declaration
		// order. Revision fields are added under the rev. prefix, and revisionType offers ADD, MOD
		// and DEL.
		mockMvc.perform(get("/api/log/Cliente/model"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.fields.nome.caption").value("Nome"))
				.andExpect(jsonPath("$.fields.id.fieldFullPath").value("id"))
				.andExpect(jsonPath("$.fields.endereco.fields.cidade.fieldFullPath").value("endereco.cidade"))
				.andExpect(jsonPath("$.fields.situacao.enumOptions[*].value", contains("ATIVO", "INATIVO")))
				.andExpect(jsonPath("$.fields.userName.fieldFullPath").value("rev.userName"))
				.andExpect(jsonPath("$.fields.revisionType.fieldFullPath").value("rev.revtype"))
				.andExpect(jsonPath("$.fields.revisionType.enumOptions[*].value", contains("ADD", "MOD", "DEL")));
	}

	@Test
	void compareShowsTheRevisionBesideTheOneBefore() throws Exception {
		// GET takes the entity id in the path and POST takes it in a JSON body. Both return the
		// state at the revision as actual and the state at the revision before as before.
		mockMvc.perform(get("/api/log/Cliente/{rev}/{id}", edicao.getId(), cliente.getId()))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.revType").value("MOD"))
				.andExpect(jsonPath("$.actual.nome").value("Ana Maria"))
				.andExpect(jsonPath("$.before.nome").value("Ana"));
		mockMvc.perform(post("/api/log/Cliente/{rev}", edicao.getId()).contentType(MediaType.APPLICATION_JSON)
						.content("{\"id\": " + cliente.getId() + "}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.actual.nome").value("Ana Maria"))
				.andExpect(jsonPath("$.before.nome").value("Ana"));
	}

	@Test
	void findAllRevchangesFiltersTheChangedEntities() throws Exception {
		var hoje = LocalDate.now().toString();
		// The event is filtered and reported as EDICAO, while the paging endpoint calls the same
		// change MOD. Today's dates plus revision, user, entity and event leave only the edit's
		// row.
		mockMvc.perform(get("/api/log").param("dataInicio", hoje).param("dataFim", hoje)
						.param("revisao", edicao.getId().toString()).param("usuario", "joao").param("tabela", "Cliente")
						.param("tipoEvento", "EDICAO"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.totalElements").value(1))
				.andExpect(jsonPath("$.content[0].rev").value(edicao.getId()))
				.andExpect(jsonPath("$.content[0].entityName").value("Cliente"))
				.andExpect(jsonPath("$.content[0].tipoEvento").value("EDICAO"))
				.andExpect(jsonPath("$.content[0].userName").value("joao"));
	}

	@Test
	void findRevisionsInRevchangeGivesFieldMaps() throws Exception {
		// Each field maps to a value and type; for the creation revision the entity id has type
		// Long, the event is ADICAO and the name is the original one.
		mockMvc.perform(get("/api/log/revisions/Cliente/{rev}", criacao.getId()).param("tipoEvento", "ADICAO"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].entityId.value").value(cliente.getId()))
				.andExpect(jsonPath("$[0].entityId.type").value("Long"))
				.andExpect(jsonPath("$[0].tipoEvento.value").value("ADICAO"))
				.andExpect(jsonPath("$[0].nome.value").value("Ana"));
	}

	@Test
	void diferencasListsTheChangedFieldsWithCaptions() throws Exception {
		// Without mostrarDetalhes only the changed name is listed, under its caption. With it,
		// unchanged fields such as Idade appear too, and an embedded field's caption is joined to
		// its parent's as "Endereço > Cidade".
		mockMvc.perform(post("/api/log/diferencas/Cliente/{rev}", edicao.getId()).contentType(MediaType.APPLICATION_JSON)
						.content("{\"id\": " + cliente.getId() + "}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].field").value("Nome"))
				.andExpect(jsonPath("$[0].oldValue").value("Ana"))
				.andExpect(jsonPath("$[0].newValue").value("Ana Maria"))
				.andExpect(jsonPath("$[0].dataType").value("String"));
		mockMvc.perform(post("/api/log/diferencas/Cliente/{rev}", edicao.getId()).param("mostrarDetalhes", "true")
						.contentType(MediaType.APPLICATION_JSON).content("{\"id\": " + cliente.getId() + "}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$[*].field", hasItem("Idade")))
				.andExpect(jsonPath("$[*].field", hasItem("Endereço > Cidade")));
	}

	@Test
	void logServiceRunsTheCallersAuditQueryCustomizer() {
		// The customizer adds criteria to the audit query: matching the new name finds the edit,
		// while a name no revision had leaves actual null.
		var compare = logService.getCompareWithCustomQuery("Cliente", edicao.getId(),
				query -> query.add(AuditEntity.property("nome").eq("Ana Maria")));
		assertThat(compare.getActual()).extracting("nome").isEqualTo("Ana Maria");
		assertThat(compare.getBefore()).extracting("nome").isEqualTo("Ana");
		assertThat(logService.findRevisionDiffs("Cliente", edicao.getId(), false,
				query -> query.add(AuditEntity.id().eq(cliente.getId()))))
				.singleElement().satisfies(diff -> assertThat(diff.newValue()).isEqualTo("Ana Maria"));
		assertThat(logService.getCompareWithCustomQuery("Cliente", edicao.getId(),
				query -> query.add(AuditEntity.property("nome").eq("outro"))).getActual()).isNull();
	}

	@Test
	void rsqlSearchOperatorsAndABadArgument() throws Exception {
		String id = "id==" + cliente.getId() + ";";
		// Each pair is an RSQL search and the expected count for this client, which has two
		// revisions; the id prefix ends in ';', which ANDs. "nome==Ana*" matches both names by
		// wildcard, and "nome!=Ana" matches only the edit. Age stays 30, so gt=29;lt=31 gives 2,
		// and the OR of ge=31 and le=29 gives 0.
		String[][] buscas = {
				{ "nome==Ana*", "2" }, { "nome!=Ana", "1" }, { "idade=gt=29;idade=lt=31", "2" },
				{ "idade=ge=31,idade=le=29", "0" }, { "rev.userName=in=(joao,pedro)", "1" },
				{ "rev.revtype==ADD", "1" }, { "rev.revtype=out=(ADD)", "1" } };
		for (String[] busca : buscas) {
			mockMvc.perform(get("/api/log/Cliente").param("search", id + busca[0]))
					.andExpect(jsonPath("$.totalElements").value(Integer.parseInt(busca[1])));
		}
		// A non-numeric argument for a numeric field fails in number conversion and is answered
		// 500 with the numeric-value message.
		mockMvc.perform(get("/api/log/Cliente").param("search", "idade==abc"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.message").value("Valor informado deve ser númerico."));
		// Produto's UUID id is set by hand before persisting; searching one id finds only its
		// revision, and a value that is not a UUID gives 400.
		var produtos = new Produto[] { new Produto(), new Produto() };
		as("maria", em -> {
			for (Produto produto : produtos) {
				produto.setId(UUID.randomUUID());
				em.persist(produto);
			}
			return null;
		});
		mockMvc.perform(get("/api/log/Produto").param("search", "id==" + produtos[0].getId()))
				.andExpect(jsonPath("$.totalElements").value(1))
				.andExpect(jsonPath("$.content[0].id").value(produtos[0].getId().toString()));
		mockMvc.perform(get("/api/log/Produto").param("search", "id==abc")).andExpect(status().isBadRequest());
	}

	@Test
	void findAllRevchangesRejectsAMissingDateAndAStartAfterTheEnd() throws Exception {
		// A start date without an end fails validation on dataFim, and a start after the end has
		// its own message. A valid range of yesterday excludes today's edit, giving 0.
		mockMvc.perform(get("/api/log").param("dataInicio", "2026-01-02"))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.violations[0].field").value("dataFim"));
		mockMvc.perform(get("/api/log").param("dataInicio", "2026-01-02").param("dataFim", "2026-01-01"))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.message").value("A data de início não pode ser maior que a data de fim."));
		var ontem = LocalDate.now().minusDays(1).toString();
		mockMvc.perform(get("/api/log").param("dataInicio", ontem).param("dataFim", ontem)
						.param("revisao", edicao.getId().toString()))
				.andExpect(jsonPath("$.totalElements").value(0));
	}

	@Test
	void anUnknownClassIsNotFound() throws Exception {
		// An unknown entity name gives 404 with the library's marker header and the request path
		// in the body.
		mockMvc.perform(get("/api/log/Inexistente"))
				.andExpect(status().isNotFound())
				.andExpect(header().string("X-Elo-Exception", "true"))
				.andExpect(jsonPath("$.path").value("/api/log/Inexistente"));
	}

	@Test
	void compareOnAnAddHasAnEmptyBefore() throws Exception {
		// An ADD has no earlier revision, so before carries no name.
		mockMvc.perform(get("/api/log/Cliente/{rev}/{id}", criacao.getId(), cliente.getId()))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.revType").value("ADD"))
				.andExpect(jsonPath("$.actual.nome").value("Ana"))
				.andExpect(jsonPath("$.before.nome").isEmpty());
	}

	@Test
	void compareFindsTheRowOfItsIdInARevisionOfSeveralRows() throws Exception {
		// Two of each entity are persisted in one transaction, so the revision holds several rows
		// per class and compare must pick the row by id. Ids here are a UUID, a composite
		// ItemPedidoId sent as a JSON object and a generated Setor id. Item 1 has quantity 1 + 10
		// = 11 and links product 1.
		var produtos = new Produto[] { new Produto(), new Produto() };
		var itens = new ItemPedido[] { new ItemPedido(), new ItemPedido() };
		var setores = new Setor[] { new Setor(), new Setor() };
		for (int i = 0; i < 2; i++) {
			setores[i].setNome("setor " + i);
			produtos[i].setId(UUID.randomUUID());
			produtos[i].setDescricao("produto " + i);
			itens[i].setId(new ItemPedido.ItemPedidoId(7L, i));
			itens[i].setQuantidade(i + 10);
			itens[i].setProduto(produtos[i]);
		}
		Revision revision = as("maria", em -> {
			for (int i = 0; i < 2; i++) {
				em.persist(produtos[i]);
				em.persist(itens[i]);
				em.persist(setores[i]);
			}
			return null;
		});

		mockMvc.perform(get("/api/log/Produto/{rev}/{id}", revision.getId(), produtos[1].getId()))
				.andExpect(jsonPath("$.actual.descricao").value("produto 1"));
		mockMvc.perform(post("/api/log/ItemPedido/{rev}", revision.getId()).contentType(MediaType.APPLICATION_JSON)
						.content("{\"id\": {\"pedido\": 7, \"item\": 1}}"))
				.andExpect(jsonPath("$.actual.quantidade").value(11))
				.andExpect(jsonPath("$.actual.produto.descricao").value("produto 1"));
		mockMvc.perform(post("/api/log/Setor/{rev}", revision.getId()).contentType(MediaType.APPLICATION_JSON)
						.content("{\"id\": " + setores[1].getId() + "}"))
				.andExpect(jsonPath("$.actual.nome").value("setor 1"));
		// A composite id with no row in that revision gives 400.
		mockMvc.perform(post("/api/log/ItemPedido/{rev}", revision.getId()).contentType(MediaType.APPLICATION_JSON)
						.content("{\"id\": {\"pedido\": 8, \"item\": 1}}"))
				.andExpect(status().isBadRequest());
	}

}
