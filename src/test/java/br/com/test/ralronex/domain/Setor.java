/*
 * Audited sector entity with a generated integer key and a name.
 */
package br.com.test.ralronex.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Audited
@Table(indexes = @Index(columnList = "nome"))
public class Setor {

	@Id
	@GeneratedValue
	private Integer id;

	private String nome;

}
