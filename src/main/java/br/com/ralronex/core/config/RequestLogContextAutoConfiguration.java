/*
 * Registers RequestLogContextFilter for every URL with order -90, so it runs before registered
 * filters with higher order values.
 */
package br.com.ralronex.core.config;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registra o filtro de enriquecimento de logs de request no contexto MDC.
 */
@Configuration
public class RequestLogContextAutoConfiguration {

	@Bean
	public FilterRegistrationBean<RequestLogContextFilter> requestLogContextFilterRegistration() {
		FilterRegistrationBean<RequestLogContextFilter> registration = new FilterRegistrationBean<>(new RequestLogContextFilter());
		registration.setOrder(-90);
		registration.addUrlPatterns("/*");
		return registration;
	}

}
