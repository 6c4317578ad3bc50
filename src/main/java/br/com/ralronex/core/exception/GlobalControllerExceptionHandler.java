/*
 * Turns exceptions thrown by controllers in the two listed packages into HTTP error responses,
 * mostly with an ErrorMessage body. Each handler logs the exception, picks a status and passes it
 * to createErrorMessage, which fills in the body and the shared headers. Validation handlers also
 * attach field violations, with localized messages and metamodel captions. The Feign handler first
 * tries to pass on the downstream service's own error body and status, and falls back to 400. The
 * trace-id header is added only when a Tracer bean is present and a span is active.
 */
package br.com.ralronex.core.exception;

import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.validation.EloViolation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import feign.FeignException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.util.HtmlUtils;

@Slf4j
@ControllerAdvice(basePackages = {
        "br.com.ralronex",
        "br.com.test.ralronex"
})
public class GlobalControllerExceptionHandler {

	public static final String HEADER_EXCEPTION_HANDLED = "X-Elo-Exception";
	public static final String HEADER_EXCEPTION_DELPHI = "X-Elo-Delphi-Exception";
	public static final String HEADER_EXCEPTION_APP_NAME = "X-Elo-AppName-Exception";
	public static final String HEADER_TRACE_ID = "X-TraceId";
	// Only these three names are copied from a supplied header set (a RestException's headers or a
	// Feign response) into the response; X-TraceId is never copied and is always taken from the
	// local tracer.
	public static final List<String> HEADERS_TO_ADD = List.of(HEADER_EXCEPTION_HANDLED, HEADER_EXCEPTION_DELPHI,
			HEADER_EXCEPTION_APP_NAME);

	private final MessageSource messageSource;

	private final String applicationName;

	// Optional because the Feign handler can work without a mapper; when it is empty, Feign errors
	// always become plain 400 responses.
	private final Optional<ObjectMapper> objectMapper;

	private final Optional<Tracer> tracer;

	// Builds a handler with no tracer, so addTraceHeader never adds X-TraceId; when the property
	// is absent the application name defaults to "juggernaut".
	public GlobalControllerExceptionHandler(MessageSource messageSource,
			@Value("${spring.application.name:juggernaut}") String applicationName,
			Optional<ObjectMapper> objectMapper) {
		this(messageSource, applicationName, objectMapper, Optional.empty());
	}

	// The constructor Spring uses, because it is marked @Autowired.
	@Autowired
	public GlobalControllerExceptionHandler(MessageSource messageSource,
			@Value("${spring.application.name:juggernaut}") String applicationName,
			Optional<ObjectMapper> objectMapper,
			Optional<Tracer> tracer) {
		this.messageSource = messageSource;
		this.applicationName = applicationName;
		this.objectMapper = objectMapper;
		this.tracer = tracer;
	}

	@ExceptionHandler(MethodArgumentNotValidException.class)
	ResponseEntity<ErrorMessage> handleMethodArgumentNotValidException(HttpServletRequest request,
			MethodArgumentNotValidException ex) {
		log.warn("Method argument not valid exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		ResponseEntity<ErrorMessage> response = createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
		// The field errors from the binding result replace any violations createErrorMessage may
		// have set, and are wrapped in a HashSet.
		response.getBody().setViolations(new HashSet<>(extractViolations(ex.getBindingResult())));
		return response;
	}

	@ExceptionHandler(BindException.class)
	ResponseEntity<ErrorMessage> handleBindException(HttpServletRequest request, BindException ex) {
		log.warn("Bind exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		ResponseEntity<ErrorMessage> response = createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
		response.getBody().setViolations(new HashSet<>(extractViolations(ex.getBindingResult())));
		return response;
	}

	@ExceptionHandler(ConstraintViolationException.class)
	ResponseEntity<ErrorMessage> handleConstraintViolationException(HttpServletRequest request,
			ConstraintViolationException ex) {
		log.warn("Constraint violation exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		List<EloViolation> violations = new ArrayList<>();
		// The property path is used as both caption and field name, because no metamodel lookup is
		// done here; a method-parameter path such as "save.dto.name" is kept whole.
		for (ConstraintViolation<?> violation : ex.getConstraintViolations()) {
			String field = violation.getPropertyPath().toString();
			violations.add(new EloViolation(violation.getMessage(), field, field, violation.getRootBeanClass()));
		}
		ResponseEntity<ErrorMessage> response = createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
		response.getBody().setViolations(new HashSet<>(violations));
		return response;
	}

	@ExceptionHandler(FeignException.class)
	public ResponseEntity<ErrorMessage> handleFeignException(HttpServletRequest request, FeignException ex) {
		log.warn("Feign exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		log.debug("Feign exception headers: {}", ex.responseHeaders());
		// Without a mapper the downstream body cannot be parsed, so control falls through to the
		// generic 400 response below.
		if (objectMapper.isPresent()) {
			try {
				// Assumes the downstream service answered with the same ErrorMessage JSON shape;
				// any parse failure, including a non-JSON body, is caught below.
				ErrorMessage errorMessage = objectMapper.get().readValue(ex.contentUTF8(),
						new TypeReference<ErrorMessage>() {});
				ResponseEntity.BodyBuilder responseBuilder =
						ResponseEntity.status(ex.status());
				HEADERS_TO_ADD.forEach(header -> {
					Collection<String> values = ex.responseHeaders().get(header);
					if (values != null) {
						values.forEach(value -> responseBuilder.header(header, value));
					}
				});
				// headers.set replaces any value copied above, so X-Elo-Exception becomes "true"
				// and the app-name header becomes this application's name; only the Delphi header
				// keeps the downstream value.
				return responseBuilder
						.headers(this::addTraceHeader)
						.headers(headers -> headers.set(HEADER_EXCEPTION_HANDLED, "true"))
						.headers(headers -> headers.set(HEADER_EXCEPTION_APP_NAME, applicationName))
						.body(errorMessage);
			} catch (Exception e) {
				log.error(
						"Falha ao desserializar mensagem de erro do feign. Status: {}. Mensagem original: [{}]. URI: [{}]",
						ex.status(), ex.contentUTF8(), request.getRequestURI(), e);
			}
		} else {
			log.warn("Object mapper não encontrado para tratar as exceções do feign");
		}
		// Reached when the mapper is missing or deserialization failed: the Feign exception itself
		// becomes a 400 body with no downstream headers.
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}

	@ExceptionHandler(EloValidationException.class)
	ResponseEntity<ErrorMessage> handleCustomValidation(HttpServletRequest request, EloValidationException ex) {
		log.warn("Validation exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}

	@ExceptionHandler(IllegalArgumentException.class)
	ResponseEntity<ErrorMessage> handleIllegalArgumentException(HttpServletRequest request, IllegalArgumentException ex) {
		log.warn("IllegalArgument exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}

	@ExceptionHandler(BadRequestException.class)
	ResponseEntity<ErrorMessage> handleBadRequestException(HttpServletRequest request, BadRequestException ex) {
		log.warn("BadRequestException exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.BAD_REQUEST, request.getRequestURI());
	}

	@ExceptionHandler(AuthenticationException.class)
	ResponseEntity<ErrorMessage> handleAuthenticationException(HttpServletRequest request, AuthenticationException ex) {
		log.warn("Authentication exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.UNAUTHORIZED, request.getRequestURI());
	}

	// Handles every RestException, not only not-found: the status and any extra headers come from
	// the exception, and createErrorMessage also copies its code.
	@ExceptionHandler(RestException.class)
	ResponseEntity<ErrorMessage> handleExceptionNotFound(RestException ex,
			HttpServletRequest  request) {
		log.warn("Not found exception: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, ex.getStatus(), request.getRequestURI(), ex.getHeaders());
	}

	@ExceptionHandler(AccessDeniedException.class)
	ResponseEntity<ErrorMessage> handleAccessDeniedException(AccessDeniedException ex, HttpServletRequest request) {
		log.warn("Access denied exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.FORBIDDEN, request.getRequestURI());
	}

	@ExceptionHandler(EloDatabaseException.class)
	ResponseEntity<ErrorMessage> handleEloDatabaseException(EloDatabaseException ex, HttpServletRequest request) {
		log.warn("EloDatabaseException exception message: {}", StringUtils.stripToEmpty(ex.getMessage()), ex);
		return createErrorMessage(ex, HttpStatus.INTERNAL_SERVER_ERROR, request.getRequestURI());
	}

	// Catch-all with no type list: Spring prefers the handler whose declared type is closest to
	// the thrown exception, so this runs only for exceptions no other method here matches.
	@ExceptionHandler
	ResponseEntity<ErrorMessage> handleException(Exception ex, HttpServletRequest request) {
		log.error(String.format("Internal server error message: %s - RequestURI: %s - %s - %s",
				StringUtils.stripToEmpty(ex.getMessage()), request.getMethod(), request.getRequestURI(),
				StringUtils.defaultString(request.getQueryString(), "")), ex);
		// The body is built from the translated exception, but the status below is read from the
		// original exception's class.
		Exception translated = ExceptionTranslation.translateIfNecessary(ex);
		HttpStatus statusCode = HttpStatus.INTERNAL_SERVER_ERROR;
		// findAnnotation also searches superclasses, so a subclass of an exception annotated with
		// @ResponseStatus gets that status; without the annotation it stays 500.
		ResponseStatus responseStatus = AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
		if (responseStatus != null) {
			statusCode = responseStatus.code();
		}
		return createErrorMessage(translated, statusCode, request.getRequestURI());
	}

	// Unlike the other handlers, this returns an HTML fragment with status 404 and none of the
	// X-Elo headers or trace id.
	@ExceptionHandler(FileNotFoundException.class)
	@ResponseBody
	public ResponseEntity<String> fileNotFound(FileNotFoundException ex) {
		log.warn("File not found exception message: {}", org.apache.commons.lang3.StringUtils.stripToEmpty(ex.getMessage()), ex);
		StringBuilder content = new StringBuilder();
		// The message is HTML-escaped before being put into the page, so markup in it is shown as
		// text.
		content.append("<h1>").append(HtmlUtils.htmlEscape(ex.getMessage())).append("</h1>");
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.setContentType(MediaType.TEXT_HTML);
        return new ResponseEntity<>(content.toString(), responseHeaders, HttpStatus.NOT_FOUND);
	}

	private List<EloViolation> extractViolations(BindingResult bindingResult) {
		List<EloViolation> result = Lists.newArrayList();
		for (FieldError fieldError : bindingResult.getFieldErrors()) {
			// Read on each iteration; bindingResult.getTarget() must not be null when there are
			// field errors, or this throws.
			Class<?> clazz = bindingResult.getTarget().getClass();
			// The field name is the fallback caption when no metamodel caption is found.
			String caption = fieldError.getField();
			try {
				caption = MetaModelLoader.newMetaModel(clazz).getCaption(fieldError.getField());
			} catch (IllegalArgumentException e) {
				log.debug("Error get caption for class " + clazz.getName(), e);
			}
			result.add(new EloViolation(resolveLocalizedErrorMessage(fieldError), caption, fieldError.getField(), clazz));
		}
		return result;
	}

	// Convenience overload with an empty header set, so only the fixed headers and the trace id
	// are sent.
	private ResponseEntity<ErrorMessage> createErrorMessage(Exception ex, HttpStatus status, String requestURI) {
		return createErrorMessage(ex, status, requestURI, new HttpHeaders());
	}

	private ResponseEntity<ErrorMessage> createErrorMessage(Exception ex, HttpStatus status, String requestURI,
			HttpHeaders headers) {
		ErrorMessage errorMessage = new ErrorMessage(ex, status, requestURI);
		// Only RestException carries an application error code; other exceptions leave the body's
		// code as ErrorMessage sets it.
		if (ex instanceof RestException) {
			errorMessage.setCode(((RestException) ex).getCode());
		}
		// Violations carried by an EloValidationException are copied into the body; the
		// MethodArgumentNotValid and Bind handlers overwrite them afterwards.
		if (ex instanceof EloValidationException eloValidationException) {
			errorMessage.setViolations(eloValidationException.getViolations());
		}
		ResponseEntity.BodyBuilder responseBuilder =
				ResponseEntity.status(status);
		// Copies only the three names in HEADERS_TO_ADD from the supplied headers; if a name is
		// absent, nothing is added for it.
		HEADERS_TO_ADD.forEach(header -> {
			Collection<String> values = headers.get(header);
			if (values != null) {
				values.forEach(value -> responseBuilder.header(header, value));
			}
		});
		// Here header() adds values rather than replacing them, and the supplied headers are
		// applied last.
		return responseBuilder
				.headers(this::addTraceHeader)
				.header(HEADER_EXCEPTION_HANDLED, "true")
				.header(HEADER_EXCEPTION_APP_NAME, applicationName)
				.headers(headers)
				.body(errorMessage);

	}

	// Every step of the chain is checked, because there may be no tracer bean, no active span, or
	// a span without a context; in any of those cases the header is left out.
	private void addTraceHeader(HttpHeaders headers) {
		if (this.tracer.isPresent() && this.tracer.get().currentSpan() != null
				&& this.tracer.get().currentSpan().context() != null) {
			headers.add(HEADER_TRACE_ID, this.tracer.get().currentSpan().context().traceId());
		}
	}

	// FieldError is a MessageSourceResolvable, so the message source tries the error's codes for
	// the request locale and falls back to its default message.
	private String resolveLocalizedErrorMessage(final FieldError fieldError) {
		Locale currentLocale = LocaleContextHolder.getLocale();
		return messageSource.getMessage(fieldError, currentLocale);
	}

}
