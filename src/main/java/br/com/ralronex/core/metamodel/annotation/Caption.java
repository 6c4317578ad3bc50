package br.com.ralronex.core.metamodel.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Titulo de uma classe ou de um campo, mostrado ao usuario.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Caption {

	// RUNTIME retention is required because MetaModelLoader reads the annotation by reflection.
	String value();

}
