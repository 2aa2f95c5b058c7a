/*
 * A blocking result holder: a worker calls post to store a value and count the latch down, while
 * another thread waits in await and then reads result. With a count above one, await returns only
 * after that many posts, and result keeps the last value.
 */
package com.elleno.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AjwxLatch implements AjwxPost {
  private Object result;
  private CountDownLatch latch;

  public AjwxLatch(CountDownLatch latch) {
    this.latch = latch;
  }

  public AjwxLatch(int count) {
    this.latch = new CountDownLatch(count);
  }

  public AjwxLatch() {
    this.latch = new CountDownLatch(1);
  }

  public void post(Object result) {
    this.result = result;
    latch.countDown();
  }

  public boolean await() {
    try {
      this.latch.await();
      return true;
    } catch (Exception ex) {
      // An interrupt is logged and reported as false rather than thrown.
      Logger.t("AjwxLatch", "ajwx await error", ex);
    }
    return false;
  }

  public boolean await(long timeout, TimeUnit unit) {
    try {
      return this.latch.await(timeout, unit);
    } catch (Exception ex) {
      Logger.t("AjwxLatch", "ajwx await error", ex);
    }
    return false;
  }

  public AjwxLatch latch(CountDownLatch latch) {
    this.latch = latch;
    return this;
  }

  public AjwxLatch latch(int count) {
    this.latch = new CountDownLatch(count);
    return this;
  }

  public Object result() {
    return this.result;
  }
}
