/*
 * Plays show and hide transitions on a View through its property animator, using settings fixed
 * when a Builder builds an instance. show returns the view to no translation, full scale and the
 * visible alpha, and makes it VISIBLE as the animation starts. hide slides it toward one side,
 * shrinks it and fades it to the invisible alpha, then marks it GONE or INVISIBLE. Both first
 * cancel a pending animation and call the same optional callback when they finish, so one instance
 * can toggle a view back and forth.
 */
package com.telnono.voicepop.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

public final class Animation {

    /**
     * Duration in milliseconds used unless the builder sets another.
     */
    public static final int DEFAULT_DURATION = 300;
    /**
     * Factor for the default decelerate interpolator; a value above 1 makes the easing-out
     * stronger.
     */
    public static final float DEFAULT_INTERPOLATOR_FACTOR = 1.5f;

    private final boolean translate;
    private final Side translateSide;
    /**
     * Slide distance in pixels for hide; -1 means the view's current height is used, whatever the
     * side.
     */
    private final float translation;
    private final int durationMs;
    /**
     * Chooses GONE over INVISIBLE after hide, which decides whether the hidden view still takes
     * layout space.
     */
    private final boolean goneVisibility;
    /**
     * Scale reached by hide on both axes; show always goes back to 1.
     */
    private final float scale;
    private final float alphaVisible;
    private final float alphaInvisible;
    /**
     * Run after either show or hide ends; may be null.
     */
    private final Callback<View> callback;
    private final Interpolator interpolator;

    /**
     * Only the builder calls this, so each field holds either a builder default or a value set on
     * the builder.
     */
    private Animation(boolean translate,
                      Side translateSide,
                      float translation,
                      int durationMs,
                      boolean goneVisibility,
                      float scale,
                      float alphaVisible,
                      float alphaInvisible,
                      @Nullable Callback<View> callback,
                      Interpolator interpolator) {
        this.translate = translate;
        this.translateSide = translateSide;
        this.translation = translation;
        this.durationMs = durationMs;
        this.goneVisibility = goneVisibility;
        this.scale = scale;
        this.alphaVisible = alphaVisible;
        this.alphaInvisible = alphaInvisible;
        this.callback = callback;
        this.interpolator = interpolator;
    }

    public static Animation.Builder builder() {
        return new Animation.Builder();
    }

    /**
     * Does nothing for a null view. The VISIBLE change happens in onAnimationStart, so a view
     * hidden as GONE appears just as the fade-in begins.
     */
    public void show(final View view) {
        if (view == null) {
            return;
        }
        cancelAnimation(view);
        // Show always returns the view to zero translation and full size, so a hide with
        // translation or scale comes back from where it went.
        view.animate()
                .translationY(0)
                .translationX(0)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(interpolator)
                .alpha(alphaVisible)
                .setDuration(durationMs)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        super.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Listeners are removed at the end so this one-shot listener cannot fire
                        // again for later animations on the same view.
                        animation.removeAllListeners();
                        if (callback != null) {
                            callback.callback(view);
                        }
                    }
                });
    }

    /**
     * Does nothing for a null view.
     */
    public void hide(final View view) {
        if (view == null) {
            return;
        }
        cancelAnimation(view);
        float translatedRectX = 0f;
        float translatedRectY = 0f;
        // With translate off both offsets stay 0 whatever the side, so the view only scales and
        // fades.
        if (translate) {
            // Example: translate on, translation left at -1 and a 200 px tall view give a 200 px
            // distance, even for LEFT or RIGHT.
            translatedRectX = translation == -1 ? view.getHeight() : translation;
        }
        // The distance is first held as a positive X value and then moved to the axis and sign of
        // the side: with 200 px, UP gives -200 on Y, DOWN +200 on Y, RIGHT +200 on X, and LEFT
        // takes the default branch and gives -200 on X.
        switch (translateSide) {
            case UP:
                translatedRectY = -translatedRectX;
                translatedRectX = 0;
                break;
            case DOWN:
                translatedRectY = translatedRectX;
                translatedRectX = 0;
                break;
            case RIGHT:
                break;
            default:
                translatedRectX = -translatedRectX;
                break;
        }
        view.animate()
                .translationX(translatedRectX)
                .translationY(translatedRectY)
                .scaleX(scale)
                .scaleY(scale)
                .alpha(alphaInvisible)
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Same one-shot listener clearing as in show.
                        animation.removeAllListeners();
                        if (goneVisibility) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                        if (callback != null) {
                            callback.callback(view);
                        }
                    }
                });
    }

    /**
     * Cancels the view's property animator only while getAnimation returns an animation that has
     * not ended; when it returns null or a finished animation nothing is cancelled here.
     */
    private static void cancelAnimation(View view) {
        if (view.getAnimation() != null && !view.getAnimation().hasEnded()) {
            view.animate().cancel();
        }
    }

    public interface Callback<T> {
        void callback(T param);
    }

    public enum Side {
        DOWN, UP, LEFT, RIGHT
    }

    /**
     * Collects settings over defaults; each setter returns the builder for chaining, and build
     * passes the current values to a new Animation, so one builder can produce several instances.
     */
    public static class Builder {
        boolean translate = false;
        Side translateSide = Side.DOWN;
        /**
         * -1 is the marker that makes hide use the view height.
         */
        float translation = -1;
        int durationMs = DEFAULT_DURATION;
        boolean goneVisibility = true;
        float scale = 1f;
        float alphaVisible = 1f;
        float alphaInvisible = 0f;
        Callback<View> callback;
        /**
         * One interpolator per builder; every Animation built from this builder shares that
         * instance.
         */
        Interpolator interpolator =
                new DecelerateInterpolator(DEFAULT_INTERPOLATOR_FACTOR);

        public Builder() {
        }

        public Animation build() {
            return new Animation(translate,
                    translateSide,
                    translation,
                    durationMs,
                    goneVisibility,
                    scale,
                    alphaVisible,
                    alphaInvisible,
                    callback,
                    interpolator);
        }

        public Builder setTranslate(boolean translate) {
            this.translate = translate;
            return this;
        }

        public Builder setTranslation(float translation) {
            this.translation = translation;
            return this;
        }

        public Builder setTranslateSide(Side translateSide) {
            this.translateSide = translateSide;
            return this;
        }

        public Builder setDuration(int durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        /**
         * The annotation only documents the 0 to 1 range; the value is stored as given.
         */
        public Builder setScale(@FloatRange(from = 0, to = 1) float scale) {
            this.scale = scale;
            return this;
        }

        public Builder setGoneVisibility(boolean goneState) {
            this.goneVisibility = goneState;
            return this;
        }

        public Builder setAlphaVisible(@FloatRange(from = 0, to = 1) float alphaVisible) {
            this.alphaVisible = alphaVisible;
            return this;
        }

        public Builder setAlphaInvisible(float alphaInvisible) {
            this.alphaInvisible = alphaInvisible;
            return this;
        }

        public Builder setCallback(@Nullable Callback<View> callback) {
            this.callback = callback;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }
    }
}
