/*
 * Keeps four review-screen children (cancel, label, accept, retake) readable when the device is
 * turned sideways: it lays them out in a frame with width and height swapped, draws them rotated
 * about the view's center, and rotates touches back by the same angle. An
 * OrientationEventListener, live only while the view is attached, snaps sensor readings to quarter
 * turns and stores the bucket and rotation angle, then asks for a new layout and redraw. Measure,
 * layout, draw and touch all check the same bucket, so they agree on when to rotate; otherwise
 * everything is plain RelativeLayout.
 */
package com.meltanex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltanex.R;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

/**
 * A container that draws and lays out its review-screen children rotated to
 * match the device's detected orientation. Touch events are rotated back so
 * they hit the children where they are drawn.
 */
public class RotatingOverlayLayout extends RelativeLayout {

    /**
     * Written by the sensor callback and read by every pass below; starting at 0 means nothing
     * rotates until the first reading arrives.
     */
    private int bucket = 0; // last snapped orientation reading: 0, 90, 180 or 270
    private int rotationDegrees = 0; // see ZASToolkit.rotationCompensationFromSensor
    /**
     * When true, accept and retake are centered vertically instead of sitting at the bottom of the
     * rotated area.
     */
    private boolean simplifiedLayout = false;
    private OrientationEventListener orientationListener;

    public RotatingOverlayLayout(Context context) {
        super(context);
    }

    public RotatingOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read again on each attach, so a changed setting takes effect the next time the view is
        // attached.
        simplifiedLayout = ZASToolkit.getBooleanProperty(getContext(), "settings_simplifyHorizontalCameraLayout");
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn: raw 44 gives 0, raw 46 gives 90, and raw 350
                // rounds to 360, which the modulo folds back to 0.
                int newBucket = (Math.round(orientation / 90f) * 90) % 360;
                // Small movements inside one bucket are ignored, so layout only reruns when the
                // quarter turn changes.
                if (newBucket == bucket) {
                    return;
                }
                int oldBucket = bucket;
                bucket = newBucket;
                rotationDegrees = ZASToolkit.rotationCompensationFromSensor(bucket);
                ZASLogger.log(getContext(), "RotatingOverlayLayout",
                        "onOrientationChanged - raw=" + orientation + ", bucket " + oldBucket + "->" + bucket
                        + ", rotationDegrees=" + rotationDegrees);
                // Both are needed: measure and layout depend on the swap, and the draw angle
                // changes even between 90 and 270, where the swap itself stays the same.
                requestLayout();
                invalidate();
            }
        };
        // Without an orientation sensor the listener is never enabled, the bucket stays 0 and the
        // view never rotates.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Cleared so the next attach builds and enables a fresh listener.
        orientationListener = null;
        super.onDetachedFromWindow();
    }

    private boolean isSwapped() {
        // Only quarter turns swap the axes; in bucket 180 no rotation is applied at all.
        return bucket == 90 || bucket == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal pass sets this view's own size and measures all children first; the four
        // named children are then measured again against the swapped size, e.g. a 1080x1920 view
        // gives them 1920 wide and 1080 tall.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isSwapped()) {
            // In the rotated orientations the children see width and height swapped.
            int areaWidth = getMeasuredHeight();
            int areaHeight = getMeasuredWidth();
            measureChildExplicit(R.id.reviewCancelButton, areaWidth, areaHeight);
            measureChildExplicit(R.id.reviewLabelArea, areaWidth, areaHeight);
            measureChildExplicit(R.id.reviewAcceptButton, areaWidth, areaHeight);
            measureChildExplicit(R.id.reviewRetakeButton, areaWidth, areaHeight);
        }
    }

    private void measureChildExplicit(int id, int width, int height) {
        View child = findViewById(id);
        // A child missing from the hierarchy is skipped and keeps its normal measurement.
        if (child == null) {
            return;
        }
        // match_parent children take the full swapped width, all others wrap their content
        int widthMode = child.getLayoutParams().width == LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.EXACTLY
                : View.MeasureSpec.AT_MOST;

        child.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The normal layout still positions every child; when swapped, only the four named
        // children are moved afterwards.
        super.onLayout(changed, left, top, right, bottom);
        if (!isSwapped()) {
            return;
        }

        // Size of the area as seen by the rotated children.
        int areaWidth = bottom - top;
        int areaHeight = right - left;

        // Offset that centers the rotated area within this view's bounds.
        float offsetX = (getWidth() / 2f) - (areaWidth / 2f);
        float offsetY = (getHeight() / 2f) - (areaHeight / 2f);

        View cancelButton = findViewById(R.id.reviewCancelButton);
        View labelArea = findViewById(R.id.reviewLabelArea);
        View acceptButton = findViewById(R.id.reviewAcceptButton);
        View retakeButton = findViewById(R.id.reviewRetakeButton);
        // If any of the four is missing, none is moved and the normal layout stands.
        if (cancelButton == null || labelArea == null || acceptButton == null || retakeButton == null) {
            return;
        }

        // Cancel at the top left, label below it across the full width,
        // accept at the right and retake at the left, either at the bottom or vertically centered.
        RelativeLayout.LayoutParams cancelLp = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        int cancelLeft = Math.round(cancelLp.leftMargin + offsetX);
        int cancelTop = Math.round(cancelLp.topMargin + offsetY);
        cancelButton.layout(cancelLeft, cancelTop,
                cancelLeft + cancelButton.getMeasuredWidth(), cancelTop + cancelButton.getMeasuredHeight());

        int labelLeft = Math.round(0f + offsetX);
        // Uses the cancel button's laid-out bottom, so cancel must be positioned before the label.
        int labelTop = cancelButton.getBottom();

        labelArea.layout(labelLeft, labelTop, labelLeft + areaWidth, labelTop + labelArea.getMeasuredHeight());

        RelativeLayout.LayoutParams acceptLp = (RelativeLayout.LayoutParams) acceptButton.getLayoutParams();
        // Right-aligned in the area: area width minus right margin minus button width, then
        // shifted by the offset.
        int acceptLeft = Math.round(areaWidth - acceptLp.rightMargin - acceptButton.getMeasuredWidth() + offsetX);
        int acceptTop = simplifiedLayout
                ? Math.round(areaHeight / 2f - acceptButton.getMeasuredHeight() / 2f + offsetY)
                : Math.round(areaHeight - acceptLp.bottomMargin - acceptButton.getMeasuredHeight() + offsetY);
        acceptButton.layout(acceptLeft, acceptTop,
                acceptLeft + acceptButton.getMeasuredWidth(), acceptTop + acceptButton.getMeasuredHeight());

        RelativeLayout.LayoutParams retakeLp = (RelativeLayout.LayoutParams) retakeButton.getLayoutParams();
        int retakeLeft = Math.round(retakeLp.leftMargin + offsetX);
        int retakeTop = simplifiedLayout
                ? Math.round(areaHeight / 2f - retakeButton.getMeasuredHeight() / 2f + offsetY)
                : Math.round(areaHeight - retakeLp.bottomMargin - retakeButton.getMeasuredHeight() + offsetY);
        retakeButton.layout(retakeLeft, retakeTop,
                retakeLeft + retakeButton.getMeasuredWidth(), retakeTop + retakeButton.getMeasuredHeight());

        ZASLogger.log(getContext(), "RotatingOverlayLayout",
                "onLayout(swapped) - area=" + areaWidth + "x" + areaHeight + ", offset=" + offsetX + "," + offsetY
                + ", cancel=" + cancelButton.getLeft() + "," + cancelButton.getTop() + "-" + cancelButton.getRight() + "," + cancelButton.getBottom()
                + ", label=" + labelArea.getLeft() + "," + labelArea.getTop() + "-" + labelArea.getRight() + "," + labelArea.getBottom()
                + ", accept=" + acceptButton.getLeft() + "," + acceptButton.getTop() + "-" + acceptButton.getRight() + "," + acceptButton.getBottom()
                + ", retake=" + retakeButton.getLeft() + "," + retakeButton.getTop() + "-" + retakeButton.getRight() + "," + retakeButton.getBottom());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isSwapped()) {
            canvas.save();
            // Same center pivot as the offsets in onLayout, so the rotated area lands on the
            // view's bounds.
            canvas.rotate(rotationDegrees, getWidth() / 2f, getHeight() / 2f);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSwapped()) {
            // A copy is transformed so the caller's event keeps its coordinates; it is recycled
            // once dispatch returns.
            MotionEvent inverted = MotionEvent.obtain(ev);
            Matrix m = new Matrix();
            // The negative angle undoes the draw rotation, mapping a screen touch back into the
            // children's unrotated layout coordinates.
            m.setRotate(-rotationDegrees, getWidth() / 2f, getHeight() / 2f);
            inverted.transform(m);
            boolean handled = super.dispatchTouchEvent(inverted);
            inverted.recycle();
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }
}
