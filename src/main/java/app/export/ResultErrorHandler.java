/*
 * Lottie listener that ignores the delivered value and runs PreloaderFailureAction on the UI
 * thread, immediately if already there, otherwise queued.
 */
package app.export;

import app.animation.PreloaderFailureAction;

import com.airbnb.lottie.LottieListener;
import com.alvifen.app.MainActivity;

public final class ResultErrorHandler implements LottieListener {
    public final MainActivity activity;

    public ResultErrorHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onResult(Object obj) {
        this.activity.runOnUiThread(new PreloaderFailureAction(this.activity));
    }
}
