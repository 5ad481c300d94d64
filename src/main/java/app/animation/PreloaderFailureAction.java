/*
 * Fallback for a preloader animation that cannot load. It enables the startup flow and passes 0.0f
 * to updateStartupFlow, where the animation-end listener passes 1.0f.
 */
package app.animation;

import com.alvifen.app.MainActivity;

/**
 * Runs when the preloader animation could not be loaded: the startup flow is enabled and moves on
 * all the same, so startup never stays on the preloader.
 */
public final class PreloaderFailureAction implements Runnable {
    public final MainActivity activity;

    public PreloaderFailureAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.startupFlow.enabled = true;
        activity.updateStartupFlow(0.0f);
    }
}
