/*
 * Draws an audio waveform as a row of rounded columns with the played part filled in a progress
 * color, and lets the user drag along it to seek. setAmplitudes builds an inner drawable that
 * paints the background color everywhere except a path of column shapes, so the two rectangles
 * drawn beneath it, in the column color and the progress color, show only through the columns.
 * Touch handling is one shared Rx stream of touch events split into down, move and up subscribers,
 * which publish percentages to relays and the move listener while the stream itself updates
 * progress after each event. Progress is a percentage from 0 to 100, and setProgress calls are
 * ignored while a drag is under way.
 */
package com.telnono.voicepop.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;

import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxrelay2.PublishRelay;
import com.telnono.voicepop.R;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Progress view used to display audio amplitude. Also, allows users to change progress by
 * moving finger over the amplitude.
 */
public class AudioVisualizeProgressView extends View {

    private static final float MIN_PERCENT = 0f;
    private static final float MAX_PERCENT = 100f;

    private static final float DEFAULT_PROGRESS = 0f;
    private static final int DEFAULT_COLUMN_COLOR = Color.GRAY;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    private static final float DEFAULT_COLUMN_WIDTH = 6f;
    private static final float DEFAULT_COLUMN_RADIUS = 15f;
    private static final float DEFAULT_COLUMN_PADDING = 6f;
    private static final int DEFAULT_COLUMN_PROGRESS_COLOR = Color.BLACK;

    /**
     * Minimum movement in dp before a move step can release or lock the parent's intercepting.
     */
    private static final float DISALLOW_PARENT_INTERRUPTING_DISTANCE_DP = 1;
    /**
     * Ratio of vertical to horizontal movement above which a move step counts as vertical.
     */
    private static final float DISALLOW_PARENT_INTERRUPTING_ANGLE = 1.5f;
    /**
     * Width of the strip at the left edge where a touch is accepted while the view is idle at zero
     * progress.
     */
    private static final float MOTION_AREA_PADDING_DP = 20;

    /**
     * The down relay emits the percentage where a drag starts; the up relay emits where it ends,
     * or the last progress on cancel.
     */
    private final PublishRelay<Float> touchActionDownRelay = PublishRelay.create();
    private final PublishRelay<Float> touchActionUpRelay = PublishRelay.create();

    /**
     * Position of the previous accepted touch, read by the move handler to measure each step.
     */
    private float lastTouchXCoordinates;
    private float lastTouchYCoordinates;

    /**
     * Only the count of these is used in this class, to size the columns area; the drawable
     * resamples the values themselves.
     */
    private byte[] amplitudes;
    private int width;
    private int height;

    private int backgroundColor;

    private float columnWidth;
    private float columnPadding;
    private float columnRadius;
    private float progress;
    /**
     * Width covered by the columns, clamped to the view width; progress 100 maps to its right
     * edge.
     */
    private float amplitudesWidth;
    private float disallowParentInterruptingDistancePx;
    private float motionAreaPaddingPx;

    /**
     * True from an accepted down until the next up or cancel.
     */
    private boolean isVisualizationProgressChanging;
    /**
     * Set once a drag moves mostly horizontally; after that, vertical movement no longer hands the
     * gesture back to the parent.
     */
    private boolean fullyDisallowInterrupting;
    /**
     * Only read by canChangeProgress.
     */
    private boolean isAudioPlaying;

    private CompositeDisposable compositeDisposable;
    private VisualizeDrawable amplitudeDrawable;
    private Paint columnPaint;
    private Paint progressPaint;

    private Callback<Float> moveListener;

    public AudioVisualizeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.progressPaint = new Paint();
        this.columnPaint = new Paint();
        // Thresholds are kept in pixels so touch deltas can be compared with them directly.
        this.disallowParentInterruptingDistancePx = AndroidUtils.pxFromDp(getContext(), DISALLOW_PARENT_INTERRUPTING_DISTANCE_DP);
        this.motionAreaPaddingPx = AndroidUtils.pxFromDp(getContext(), MOTION_AREA_PADDING_DP);

        // Dimensions fall back to defaults that are raw pixels; the array is recycled in finally
        // even if a read throws.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AudioVisualizeProgressView, 0, 0);
        try {
            this.columnWidth = a.getDimension(R.styleable.AudioVisualizeProgressView_column_width,
                    DEFAULT_COLUMN_WIDTH);
            this.columnPadding = a.getDimension(R.styleable.AudioVisualizeProgressView_column_padding,
                    DEFAULT_COLUMN_PADDING);
            this.columnRadius = a.getDimension(R.styleable.AudioVisualizeProgressView_column_radius,
                    DEFAULT_COLUMN_RADIUS);
            this.progress = a.getFloat(R.styleable.AudioVisualizeProgressView_progress,
                    DEFAULT_PROGRESS);
            this.columnPaint.setColor(a.getColor(R.styleable.AudioVisualizeProgressView_column_color,
                    DEFAULT_COLUMN_COLOR));
            this.progressPaint.setColor(a.getColor(R.styleable.AudioVisualizeProgressView_column_progress_color,
                    DEFAULT_COLUMN_PROGRESS_COLOR));
            this.backgroundColor = a.getColor(R.styleable.AudioVisualizeProgressView_background_color,
                    DEFAULT_BACKGROUND_COLOR);
        } finally {
            a.recycle();
        }
        // Subscribes here and again on attach; setUpTouching hands the previous set to
        // RxUtils.dispose before building a new one.
        setUpTouching();
    }

    /**
     * Replaces the drawable each time. Its path is built only when setAmplitudeBounds gives it
     * bounds that differ from its empty initial bounds, so before layout, with width and height 0,
     * the path waits for onSizeChanged.
     */
    public void setAmplitudes(byte[] amplitudes) {
        this.amplitudes = amplitudes;
        this.amplitudeDrawable = new VisualizeDrawable(amplitudes,
                backgroundColor,
                columnWidth, columnPadding, columnRadius);
        setAmplitudeBounds();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setUpTouching();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Touch subscriptions stop while detached; onAttachedToWindow subscribes anew.
        RxUtils.dispose(compositeDisposable);
    }

    public void setMoveListener(Callback<Float> listener) {
        moveListener = listener;
    }

    /**
     * Skipped while the user drags, so playback updates don't move the fill away from the finger.
     */
    public void setProgress(@FloatRange(from = MIN_PERCENT, to = MAX_PERCENT) float progress) {
        if (isVisualizationProgressChanging) {
            return;
        }

        this.progress = progress;
        invalidate();
    }

    public void setAudioPlaying(boolean isAudioPlaying) {
        this.isAudioPlaying = isAudioPlaying;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Unlike View's version, the color goes to the overlay drawable and is kept for drawables made
     * by later setAmplitudes calls.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (amplitudeDrawable != null) {
            amplitudeDrawable.setColor(backgroundColor);
        }
        invalidate();
    }

    public Observable<Float> getActionDownObservable() {
        return touchActionDownRelay;
    }

    public Observable<Float> getActionUpObservable() {
        return touchActionUpRelay;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        setAmplitudeBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until amplitudes are set. Example: amplitudesWidth 300 and progress 40
        // fill 0 to 120 px with the progress color over the column color, and the overlay then
        // covers all but the column shapes.
        if (amplitudeDrawable != null) {
            canvas.drawRect(0, 0, amplitudesWidth - 1, height - 1, columnPaint);
            canvas.drawRect(0, 0, amplitudesWidth / MAX_PERCENT * progress, height, progressPaint);
            amplitudeDrawable.draw(canvas);
        }
    }

    @SuppressLint("CheckResult")
    private void setUpTouching() {
        RxUtils.dispose(compositeDisposable);
        compositeDisposable = new CompositeDisposable();

        // One touches subscription is shared by the three subscribers through publish and
        // autoConnect, which connects when the first of them subscribes. The filter passes a touch
        // when audio plays, a drag is under way, progress is not zero, or the touch lies in the
        // left strip; other touches reach no subscriber.
        final Observable<MotionEvent> motionEventObservable = RxView.touches(this)
                .filter(next -> canChangeProgress() || isTouchOnChangeProgressArea(next))
                .doAfterNext(event -> {
                    // A down starts the drag and stops the parent from taking over the gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isVisualizationProgressChanging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        return;
                    }
                    // Down, move and up all set progress from the finger's X.
                    progress = getProgressByTouchEvent(event);
                    invalidate();
                    lastTouchXCoordinates = event.getX();
                    lastTouchYCoordinates = event.getY();
                })
                .publish()
                .autoConnect();

        compositeDisposable.add(subscribeToActionDown(motionEventObservable));
        compositeDisposable.add(subscribeToActionMove(motionEventObservable));
        compositeDisposable.add(subscribeToActionUp(motionEventObservable));
    }

    /**
     * Example: 50 amplitudes with 6 px columns and 6 px padding need 600 px; in a 480 px view
     * amplitudesWidth becomes 480.
     */
    private void setAmplitudeBounds() {
        if (amplitudeDrawable != null) {
            amplitudeDrawable.setBounds(0, 0, width, height);
            amplitudesWidth = amplitudes.length * (columnWidth + columnPadding);
            amplitudesWidth = amplitudesWidth > width ? width : amplitudesWidth;
        }
    }

    private float getProgressByTouchEvent(MotionEvent event) {
        // Touches past the columns count as 100 percent; with no columns the progress is 0.
        if (amplitudesWidth == 0) {
            return 0f;
        }
        // Example: amplitudesWidth 400 and X 100 give 25; X 500 is cut to 400 and gives 100.
        return (event.getX() > amplitudesWidth ? amplitudesWidth : event.getX()) / amplitudesWidth
                * MAX_PERCENT;
    }

    /**
     * Reports the starting percentage; this runs before doAfterNext marks the drag as started.
     */
    private Disposable subscribeToActionDown(Observable<MotionEvent> motionEventObservable) {
        return motionEventObservable
                .filter(event -> event.getAction() == MotionEvent.ACTION_DOWN)
                .subscribe(event -> touchActionDownRelay.accept(getProgressByTouchEvent(event)));
    }

    private Disposable subscribeToActionMove(Observable<MotionEvent> motionEventObservable) {
        return motionEventObservable
                .filter(event -> event.getAction() == MotionEvent.ACTION_MOVE)
                .doOnNext(event -> {
                    // Deltas are measured from the previous accepted touch. Example at 2 px per
                    // dp: dx 2 and dy 5 give a ratio of 2.5, above 1.5, and 5 is above 2, so the
                    // parent may intercept again. With dx 0 the ratio is infinite for any vertical
                    // move and NaN for no move, and NaN fails both checks below.
                    final float deltaY = Math.abs(event.getY() - lastTouchYCoordinates);
                    final float deltaX = Math.abs(event.getX() - lastTouchXCoordinates);

                    if (!fullyDisallowInterrupting
                            && (deltaY / deltaX > DISALLOW_PARENT_INTERRUPTING_ANGLE
                            && deltaY > disallowParentInterruptingDistancePx)) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    // A step at or below the ratio with either delta above 1 dp locks the drag as
                    // horizontal until the up or cancel.
                    if (!fullyDisallowInterrupting
                            && deltaY / deltaX <= DISALLOW_PARENT_INTERRUPTING_ANGLE
                            && Math.max(deltaX, deltaY) > disallowParentInterruptingDistancePx) {
                        fullyDisallowInterrupting = true;
                    }
                })
                .subscribe(event -> {
                    // The listener gets the finger's percentage, computed before progress itself
                    // is updated.
                    if (moveListener != null) {
                        moveListener.callback(getProgressByTouchEvent(event));
                    }
                });
    }

    /**
     * Up and cancel both reset the drag state and the parent's intercepting.
     */
    private Disposable subscribeToActionUp(Observable<MotionEvent> motionEventObservable) {
        return motionEventObservable
                .filter(event -> event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL)
                .doOnNext(event -> {
                    isVisualizationProgressChanging = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    fullyDisallowInterrupting = false;
                })
                // An up reports where the finger left; a cancel keeps the last progress.
                .subscribe(event -> touchActionUpRelay.accept(event.getAction() == MotionEvent.ACTION_UP
                        ? getProgressByTouchEvent(event) : progress));
    }

    /**
     * A view at zero progress that is not playing or dragging accepts only touches in the left
     * strip; in any other state it accepts all touches.
     */
    private boolean canChangeProgress() {
        return isAudioPlaying || isVisualizationProgressChanging || progress != 0f;
    }

    /**
     * X is measured from the view's left edge against 20 dp in pixels.
     */
    private boolean isTouchOnChangeProgressArea(MotionEvent event) {
        return event.getX() < motionAreaPaddingPx;
    }

    /**
     * Background-colored overlay with column-shaped holes: draw clips out the path and then fills
     * what is left with the color.
     */
    private final class VisualizeDrawable extends ColorDrawable {

        /**
         * Amplitudes are clamped to 1..15, and column height is scaled so that 15 spans the padded
         * height.
         */
        private static final int MAXIMUM_AMPLITUDE = 15;
        private final byte[] amplitudes;
        private float columnWidth;
        private float columnPadding;
        private float columnRadius;
        private Path path = new Path();

        private VisualizeDrawable(byte[] amplitudes,
                                  @ColorInt int color,
                                  float columnWidth,
                                  float columnPadding,
                                  float columnRadius) {
            super(color);
            this.amplitudes = amplitudes;
            this.columnWidth = columnWidth;
            this.columnPadding = columnPadding;
            this.columnRadius = columnRadius;
        }

        @Override
        public void draw(Canvas canvas) {
            // The DIFFERENCE clip is not restored here, so it stays on the canvas for anything
            // drawn after this call.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            super.draw(canvas);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // The path is rebuilt from scratch on each bounds change so columns from older bounds
            // don't remain.
            path.reset();
            drawRect(bounds, rect ->
                    path.addRoundRect(rect, columnRadius, columnRadius, Path.Direction.CW));
        }

        /**
         * Lays out columns for the bounds and passes each rectangle to the callback. Amplitudes
         * are resampled to as many columns as fit: 480 px with 6 px columns and 6 px padding gives
         * 40. Columns are centered on the middle of the padded area; with 150 px of drawing height
         * each amplitude step is 10 px, so a clamped value of 3 gives a column from 15 px above
         * the middle to 15 px below.
         */
        public void drawRect(Rect bounds, com.telnono.voicepop.utils.Callback<RectF> callback) {
            final float drawWidth = bounds.width();
            final float drawHeight = bounds.height()
                    - AudioVisualizeProgressView.this.getPaddingBottom()
                    - AudioVisualizeProgressView.this.getPaddingTop();
            final float normalizedAmplitude = drawHeight / MAXIMUM_AMPLITUDE;
            final float commonTranslation = drawHeight / 2
                    + AudioVisualizeProgressView.this.getPaddingTop();
            float translation = 0;
            final int columnsCount = (int) (drawWidth / (columnWidth + columnPadding));
            byte[] waves = AudioWaveUtils.getAverageWave(amplitudes, columnsCount);

            for (byte wave : waves) {
                final float columnHeight = cutOffValueToAmplitudeBounds(wave) * normalizedAmplitude;
                // The offset advances before the first rectangle, so the first column starts one
                // column-plus-padding from the left edge.
                translation += columnWidth + columnPadding;

                // Stops before a column whose next step would reach the right edge, so the last
                // resampled values may go undrawn.
                if (translation + columnWidth + columnPadding >= drawWidth) {
                    break;
                }

                RectF rectF = new RectF(
                        translation,
                        commonTranslation - columnHeight / 2,
                        translation + columnWidth,
                        commonTranslation + columnHeight / 2
                );

                callback.callback(rectF);
            }
        }

        /**
         * Example: 0 becomes 1, so silent points still show a short column, and 20 becomes 15.
         */
        private int cutOffValueToAmplitudeBounds(int amplitude) {
            final int minimumAmplitude = 1;
            int maximumAmplitude = MAXIMUM_AMPLITUDE;

            if (amplitude < minimumAmplitude || amplitude > maximumAmplitude) {
                return amplitude < minimumAmplitude ? minimumAmplitude : maximumAmplitude;
            }

            return amplitude;
        }
    }
}
