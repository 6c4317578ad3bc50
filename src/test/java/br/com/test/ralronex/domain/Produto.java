/*
 * Audited product entity stored in table tb_produto, keyed by a UUID.
 */
package br.com.test.ralronex.domain;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Audited
@Table(name = "tb_produto")
public class Produto {

	@Id
	@Column(length = 16)
	private UUID id;

	private String descricao;

}
