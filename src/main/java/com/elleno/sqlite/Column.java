/*
 * Runtime field annotation that maps a field to a named table column and can flag it as the row
 * id.
 */
package com.elleno.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/** 表内字段名称 */
	String value();
	/** 是否为主键 */
	boolean rowId() default false;
}
