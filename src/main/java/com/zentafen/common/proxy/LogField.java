/*
 * Runtime method annotation whose value names each argument by position, telling LogProxyHandler
 * which calls to log and how to mask them.
 */
package com.zentafen.common.proxy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogField {
	String[] value();
}
