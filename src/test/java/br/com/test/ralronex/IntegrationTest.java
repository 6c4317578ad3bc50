package br.com.test.ralronex;

import br.com.ralronex.core.jpa.hibernate.envers.Revision;

import java.util.List;
import java.util.function.Function;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the tests that run the library inside the test application: writes happen in real
 * transactions, as a given user, so Envers writes real revisions.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class IntegrationTest {

	@Autowired
	protected MockMvc mockMvc;

	@Autowired
	protected EntityManager entityManager;

	@Autowired
	private TransactionTemplate transactionTemplate;

	/** Runs the work in its own transaction as the user and returns the revision it wrote. */
	protected Revision as(String user, Function<EntityManager, ?> work) {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
		try {
			// The write commits in its own transaction, so Envers has stored the revision before
			// the query below reads it.
			transactionTemplate.executeWithoutResult(status -> work.apply(entityManager));
		} finally {
			// Cleared even on failure, so the user does not carry into the next test on this
			// thread.
			SecurityContextHolder.clearContext();
		}
		return transactionTemplate.execute(status -> {
			// The newest revision by id is taken as the one just written. This holds only while no
			// other write runs in between.
			Revision revision = entityManager.createQuery("select r from Revision r order by r.id desc", Revision.class)
					.setMaxResults(1).getSingleResult();
			// Loads the revchanges inside the transaction so they can still be read after it ends.
			revision.getRevchanges().size();
			return revision;
		});
	}

}
