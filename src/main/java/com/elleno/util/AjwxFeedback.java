/*
 * An AjwxTask that can also receive a separate feedback result.
 */
package com.elleno.util;

public interface AjwxFeedback extends AjwxTask {

  public void postFeedback(Object result);
}
