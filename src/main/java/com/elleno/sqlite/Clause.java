/*
 * Runtime field annotation holding one required string, the name of an index column in the table.
 */
package com.elleno.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME)
public @interface Clause {
	/** 表内索引列名 */
	String value();
}
