/*
 * Holds the binding identifier constant _all, whose value is 0.
 */
package com.mivorio.dev540689.app540152;

public class BR {
  public static final int _all = 0;
}
