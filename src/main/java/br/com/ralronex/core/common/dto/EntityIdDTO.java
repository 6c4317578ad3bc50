package br.com.ralronex.core.common.dto;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Request body {"id": ...} of the compare and diff endpoints; the id may be a number, a string or
 * an object (composite id).
 */
public record EntityIdDTO(JsonNode id) {
}
