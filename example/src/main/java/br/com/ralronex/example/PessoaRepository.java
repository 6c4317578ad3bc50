/*
 * Spring Data CRUD access to Pessoa rows keyed by their Long id.
 */
package br.com.ralronex.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PessoaRepository extends JpaRepository<Pessoa, Long> {
}
