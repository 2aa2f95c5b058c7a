/*
 * Runtime annotation on a type that gives the name of the table the type maps to.
 */
package com.elleno.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) @Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	/** 表名称 */
	String value();
}
