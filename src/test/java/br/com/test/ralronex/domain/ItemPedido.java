/*
 * Maps an audited order line identified by the pair of order id and item number. It holds a
 * quantity and a product reference that is loaded only when first accessed.
 */
package br.com.test.ralronex.domain;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Getter
@Setter
@Entity
@Audited
public class ItemPedido {

	@EmbeddedId
	private ItemPedidoId id;

	private Integer quantidade;

	@ManyToOne(fetch = FetchType.LAZY)
	private Produto produto;

	@Data
	@Embeddable
	@NoArgsConstructor
	@AllArgsConstructor
	public static class ItemPedidoId implements Serializable {

		private Long pedido;

		private Integer item;

	}

}
