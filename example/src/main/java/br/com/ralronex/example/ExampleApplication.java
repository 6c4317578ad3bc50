package br.com.ralronex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Example host of the library: scans br.com.ralronex for its beans and its Revision entities,
 * and asks every request for the HTTP basic user of application.properties.
 */
@SpringBootApplication(scanBasePackages = "br.com.ralronex")
@EntityScan(basePackages = "br.com.ralronex")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Every endpoint needs the HTTP basic login, including the library's own. CSRF is off, so a
	 * basic-auth client can POST /token without a CSRF token.
	 */
	@Bean
	SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
		return http.csrf().disable()
				.authorizeRequests().anyRequest().authenticated()
				.and().httpBasic()
				.and().build();
	}

}
