/*
 * Pads a view by the system bars' left, top, right and bottom insets, replacing any padding it
 * had. It returns CONSUMED, so child views are not offered these insets again.
 */
package app.insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads the view by the system bars' insets, so its content stays inside them.
 */
public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    /** The kind tags the caller; every kind pads the same way. */
    public WindowInsetsListener(int kind) {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
