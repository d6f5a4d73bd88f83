/*
 * Forwards every window-insets callback to MainActivity.applyWindowInsets and returns that result
 * unchanged.
 */
package br.com.alletix.suporte;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
    return MainActivity.applyWindowInsets(view, windowInsets);
  }
}
