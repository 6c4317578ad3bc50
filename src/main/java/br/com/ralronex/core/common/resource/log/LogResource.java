/*
 * Serves read-only HTTP endpoints over audit history, and each handler hands its arguments to
 * LogService and wraps what comes back in a ResponseEntity. An entity type is picked by a
 * class-name path segment. Revision lookups add a revision number and an entity id, sent either as
 * a path string (GET) or as an EntityIdDTO JSON body (POST). The base path comes from the property
 * ralronex.audit.resource and defaults to /api/log. Because of the class-level read-only
 * transaction, each handler's service call runs inside one read-only transaction.
 */
package br.com.ralronex.core.common.resource.log;

import br.com.ralronex.core.common.dto.EntityIdDTO;
import br.com.ralronex.core.common.dto.log.LogSearchFilter;
import br.com.ralronex.core.common.dto.log.RevisionFieldDTO;
import br.com.ralronex.core.common.dto.log.RevisionObject;
import br.com.ralronex.core.common.service.log.LogService;
import br.com.ralronex.core.dto.RevchangesDTO;
import br.com.ralronex.core.dto.RevisionDiffDTO;
import br.com.ralronex.core.enumerable.log.RevisionTipoEvento;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.utils.EloPage;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${ralronex.audit.resource:/api/log}")
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class LogResource {

	private final LogService logService;

	/**
	 * search is optional and arrives as null when absent; Spring builds the Pageable from the
	 * page, size and sort query parameters.
	 */
	@GetMapping(value = { "/{classname}" })
	public ResponseEntity<Page<RevisionObject>> getLog(@PathVariable("classname") String classname,
			@RequestParam(value = "search", required = false) String search, Pageable pageable) {
		
		return ResponseEntity.ok().body(this.logService.getLog(classname, search, pageable));
	}
	
	@GetMapping(value = { "/{classname}/model" })
	public ResponseEntity<MetaModel> getModel(@PathVariable("classname") String classname) {
		// An empty Optional from the service gives 204 No Content with no body, not 404.
		return this.logService.getModel(classname).map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.noContent().build());
	}
	
	@GetMapping(value = { "/{classname}/{revisonNumber}/{id}" }, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<String> getCompare(@PathVariable("classname") String classname,
			@PathVariable("revisonNumber") Long revisionNumber, @PathVariable("id") String id) {
		
		// The service returns JSON that is already serialized, so the content type is set
		// explicitly to send the String as JSON rather than plain text.
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(this.logService.getCompareAsJson(classname, revisionNumber, id));
	}

	/**
	 * Same route as the GET compare minus the id segment; here the id comes in the request body,
	 * and a JsonProcessingException from the service propagates out of the handler.
	 */
	@PostMapping(value = { "/{classname}/{revisonNumber}" }, produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<String> getCompare(@PathVariable("classname") String classname,
											 @PathVariable("revisonNumber") Long revisionNumber,
											 @RequestBody EntityIdDTO entityId) throws JsonProcessingException {

		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(this.logService.getCompareAsJson(classname, revisionNumber, entityId));
	}

	@GetMapping
	public ResponseEntity<EloPage<RevchangesDTO>> findAllRevchanges(@PageableDefault Pageable pageable,
																   @Valid @ModelAttribute LogSearchFilter searchFilter) {
		return ResponseEntity.ok(this.logService.findAllRevchanges(pageable, searchFilter));
	}

	/**
	 * tipoEvento is required and converted to the enum by constant name, so a missing or unknown
	 * value fails the request before the service runs.
	 */
	@GetMapping(value = { "/revisions/{entity}/{rev}" })
	public ResponseEntity<List<Map<String, RevisionFieldDTO>>> findRevisionsInRevchange(
			@PathVariable String entity, @PathVariable Long rev, @RequestParam RevisionTipoEvento tipoEvento) {

		return ResponseEntity.ok(this.logService.findRevisionsInRevchange(entity, rev, tipoEvento));
	}

	/**
	 * mostrarDetalhes is false when the parameter is absent.
	 */
	@PostMapping(value = { "/diferencas/{className}/{rev}" })
	public ResponseEntity<List<RevisionDiffDTO>> findRevisionDiffs(
			@PathVariable String className,
			@PathVariable Long rev,
			@RequestParam(value = "mostrarDetalhes", required = false, defaultValue = "false") boolean mostrarDetalhes,
			@RequestBody EntityIdDTO entityId) throws JsonProcessingException {

		return ResponseEntity.ok(this.logService.findRevisionDiffs(className, rev, mostrarDetalhes, entityId));
	}

}
