/*
 * Fixed integer ids for bindable property names; the mapper's InnerBrLookup turns them back into
 * names.
 */
package com.fenremex.msecurity;

public class BR {
  public static final int _all = 0;

  public static final int item = 1;

  public static final int viewModel = 2;
}
