package br.com.ralronex.core.jpa.hibernate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.ManagedType;

import lombok.SneakyThrows;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.Hibernate;

/**
 * Troca os proxies do Hibernate de uma entidade pelas instancias reais.
 */
public final class HibernateProxyUtils {

	private HibernateProxyUtils() {
	}

	/**
	 * Devolve a entidade sem proxy, com as associacoes e colecoes carregadas ate {@code depth}
	 * niveis abaixo dela.
	 */
	@SneakyThrows
	public static Object initializeProxysWithDepth(Object entity, EntityManager entityManager, int depth) {
		// null in, null out, whatever the depth.
		if (entity == null) {
			return null;
		}
		Object unproxied = Hibernate.unproxy(entity);
		// depth 0 only unproxies this entity. depth 1 also unproxies its direct associations and
		// collection elements, and so on one level per step.
		if (depth <= 0) {
			return unproxied;
		}
		for (Field field : FieldUtils.getAllFieldsList(unproxied.getClass())) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object value = FieldUtils.readField(field, unproxied, true);
			if (value instanceof Collection<?> collection) {
				// Iterating loads the collection; each element is initialized in place.
				collection.forEach(element -> initializeProxysWithDepth(element, entityManager, depth - 1));
			} else if (value != null && isManaged(entityManager, Hibernate.getClass(value))) {
				// Written back because unproxy can return another instance than the proxy held in
				// the field.
				FieldUtils.writeField(field, unproxied, initializeProxysWithDepth(value, entityManager, depth - 1), true);
			}
		}
		return unproxied;
	}

	/**
	 * Matches the exact class against every managed type, embeddables included. A subclass of a
	 * managed type therefore does not match. The metamodel is scanned on every call.
	 */
	private static boolean isManaged(EntityManager entityManager, Class<?> type) {
		return entityManager.getMetamodel().getManagedTypes().stream()
				.map(ManagedType::getJavaType)
				.anyMatch(type::equals);
	}

}
