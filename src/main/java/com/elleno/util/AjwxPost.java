/*
 * Receives one result value from a task or port.
 */
package com.elleno.util;

public interface AjwxPost {

  public void post(Object result);
}
