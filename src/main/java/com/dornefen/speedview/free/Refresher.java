/*
 * A Runnable whose run method does nothing.
 */
package com.dornefen.speedview.free;

public class Refresher implements Runnable {

  @Override
  public void run() {
  }
}
