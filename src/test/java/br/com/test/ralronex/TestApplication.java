/*
 * Boots the library's beans and entities together with the test ones by scanning both base
 * packages for components and entities.
 */
package br.com.test.ralronex;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;

@SpringBootApplication(scanBasePackages = { "br.com.ralronex", "br.com.test.ralronex" })
@EntityScan(basePackages = { "br.com.ralronex", "br.com.test.ralronex" })
public class TestApplication {
}
