/*
 * Builds a MetaModel tree by reflection: each instance field becomes a MetaModelField with a
 * caption, a relative and a dotted full path, a type name and, for enums, options, and a field
 * typed by an entity or embeddable, directly or as a collection element, gets that type's fields
 * nested below it. Recursion is depth first, and a set of the classes on the current branch keeps
 * a type from being opened inside itself.
 */
package br.com.ralronex.core.metamodel.loader;

import br.com.ralronex.core.enumerable.EnumValue;
import br.com.ralronex.core.metamodel.MetaModel;
import br.com.ralronex.core.metamodel.MetaModelField;
import br.com.ralronex.core.metamodel.annotation.Caption;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Entity;

import lombok.SneakyThrows;

/**
 * Monta o {@link MetaModel} de uma classe a partir dos seus campos e dos {@link Caption}s.
 */
public final class MetaModelLoader {

	private MetaModelLoader() {
	}

	public static MetaModel newMetaModel(Class<?> clazz) {
		var metaModel = new MetaModel();
		metaModel.setDataType(clazz.getSimpleName());
		// The root is seeded into the branch set so a field pointing back to the root class is
		// listed but not opened; it is copied because Set.of is immutable.
		loadFields(metaModel, clazz, null, new HashSet<>(Set.of(clazz)));
		return metaModel;
	}

	/**
	 * Campos da classe e das superclasses, as superclasses primeiro. Um tipo que ja esta no
	 * caminho ate aqui nao e aberto de novo, o que encerra os ciclos entre entidades.
	 */
	private static void loadFields(MetaModel parent, Class<?> clazz, String parentPath, Set<Class<?>> path) {
		for (Field field : declaredFields(clazz)) {
			var name = field.getName();
			var metaModelField = new MetaModelField();
			metaModelField.setCaption(captionOf(field, name));
			metaModelField.setFieldPath(name);
			metaModelField.setFieldFullPath(parentPath == null ? name : parentPath + "." + name);
			metaModelField.setDataType(field.getType().getSimpleName());
			if (field.getType().isEnum()) {
				metaModelField.setEnumOptions(enumOptions(field.getType()));
			}
			Class<?> nested = nestedType(field);
			// add returns false for a class already on the branch, which closes cycles such as A.b
			// to B.a; removing it afterwards lets sibling fields of the same type still be
			// expanded.
			if (nested != null && path.add(nested)) {
				loadFields(metaModelField, nested, metaModelField.getFieldFullPath(), path);
				path.remove(nested);
			}
			// When a subclass redeclares a superclass field name, put replaces the value but keeps
			// the first position in the LinkedHashMap.
			parent.getFields().put(name, metaModelField);
		}
	}

	private static List<Field> declaredFields(Class<?> clazz) {
		var fields = new LinkedList<Field>();
		for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
			// Each class's fields are inserted at index 0, so for B extends A the list ends as A's
			// fields followed by B's.
			fields.addAll(0, Arrays.stream(current.getDeclaredFields())
					.filter(field -> !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
					.toList());
		}
		return fields;
	}

	private static String captionOf(Field field, String defaultCaption) {
		return Optional.ofNullable(field.getAnnotation(Caption.class)).map(Caption::value).orElse(defaultCaption);
	}

	@SneakyThrows
	private static List<EnumValue> enumOptions(Class<?> enumType) {
		var options = new ArrayList<EnumValue>();
		for (Object constant : enumType.getEnumConstants()) {
			var name = ((Enum<?>) constant).name();
			// Enum constants are public fields, so getField finds each one and reads its @Caption;
			// the description is left null.
			options.add(new EnumValue(name, captionOf(enumType.getField(name), name), null));
		}
		return options;
	}

	/**
	 * Tipo cujos campos sao abertos abaixo deste: o embutido ou associado, ou o elemento da colecao.
	 */
	private static Class<?> nestedType(Field field) {
		Class<?> type = field.getType();
		// Raw collections, wildcards and type-variable arguments keep the collection type itself,
		// which carries no entity annotation, so they are not expanded.
		if (Collection.class.isAssignableFrom(type) && field.getGenericType() instanceof ParameterizedType parameterized
				&& parameterized.getActualTypeArguments()[0] instanceof Class<?> element) {
			type = element;
		}
		return type.isAnnotationPresent(Entity.class) || type.isAnnotationPresent(Embeddable.class) ? type : null;
	}

}
