/*
 * Runs a named operation with data and an optional task that receives the result later.
 */
package com.elleno.util;

public interface AjwxPort {

  public Object runAjwxObj(String condition, JsonModal data, AjwxTask task);
}
