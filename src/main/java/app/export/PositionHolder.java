package app.export;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;

/**
 * Immutable pair of an animation view and a float offset. Once the composition is loaded, the view
 * resumes playing from that offset.
 */
public final class PositionHolder implements LottieOnCompositionLoadedListener {
    public final LottieAnimationView animationView;
    public final float offset;

    public PositionHolder(LottieAnimationView animationView, float offset) {
        this.animationView = animationView;
        this.offset = offset;
    }

    @Override
    public void onCompositionLoaded(LottieComposition composition) {
        animationView.setProgress(offset);
        animationView.resumeAnimation();
    }
}
