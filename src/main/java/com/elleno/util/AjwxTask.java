/*
 * A runnable job that also receives its result through post.
 */
package com.elleno.util;

public interface AjwxTask extends Runnable, AjwxPost {

}
