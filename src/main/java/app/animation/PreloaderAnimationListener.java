/*
 * Enables the activity's startup flow and then passes 1.0f to updateStartupFlow once the preloader
 * animation ends.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.alvifen.app.MainActivity;

/**
 * When the preloader animation ends, the startup flow is enabled and moves on to its next step.
 */
public final class PreloaderAnimationListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    /** The kind tags the caller; every kind moves the startup flow on. */
    public PreloaderAnimationListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    /**
     * Animator also calls onAnimationEnd after a cancel, so a cancelled preloader still moves the
     * flow on.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        activity.startupFlow.enabled = true;
        activity.updateStartupFlow(1.0f);
    }
}
