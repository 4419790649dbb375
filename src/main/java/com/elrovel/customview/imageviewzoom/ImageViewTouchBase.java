package com.elrovel.customview.imageviewzoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrovel.customview.imageviewzoom.easing.Cubic;
import com.elrovel.customview.imageviewzoom.easing.Easing;
import com.elrovel.customview.imageviewzoom.utils.IDisposable;

/**
 * Image view that fits its drawable in the view, centred, and shows it through a zoom and pan
 * matrix on top of that fit. Scale 1 is the fitted image. The image never leaves a gap at an edge
 * it covers, and a side smaller than the view stays centred.
 */
public class ImageViewTouchBase extends ImageView implements IDisposable {

	protected static final float MAX_ZOOM = 4f;
	private static final long FRAME_DELAY = 16;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final Easing easing = new Cubic();
	private Runnable zoomAnimation;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Setting the drawable already shown changes nothing, so it neither lays out nor redraws. */
	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable == getDrawable()) {
			return;
		}
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		setImageDrawable(getContext().getDrawable(resId));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitImage();
		}
	}

	/** Drops the zoom and fits the drawable to the view's current size. */
	private void fitImage() {
		removeCallbacks(zoomAnimation);
		suppMatrix.reset();
		baseMatrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float scale = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
			baseMatrix.setScale(scale, scale);
			baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
					(getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		}
		applyMatrix();
	}

	/** The zoom over the fitted image: 1 when not zoomed. */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Where the image is drawn in the view, or null without an image. */
	protected RectF getImageRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		compose().mapRect(rect);
		return rect;
	}

	private Matrix compose() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	protected void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** Zooms about the given view point, within 1 and MAX_ZOOM. */
	protected void zoomTo(float scale, float focusX, float focusY) {
		if (scale <= 1f) {
			suppMatrix.reset();
		} else {
			float factor = Math.min(scale, MAX_ZOOM) / getScale();
			suppMatrix.postScale(factor, factor, focusX, focusY);
		}
		applyMatrix();
	}

	/** The same, eased over the given time. */
	protected void zoomTo(final float scale, final float focusX, final float focusY, final long durationMs) {
		removeCallbacks(zoomAnimation);
		final float from = getScale();
		final long start = SystemClock.uptimeMillis();
		zoomAnimation = new Runnable() {
			@Override
			public void run() {
				long time = SystemClock.uptimeMillis() - start;
				if (time >= durationMs) {
					zoomTo(scale, focusX, focusY);
				} else {
					zoomTo((float) easing.easeOut(time, from, scale - from, durationMs), focusX, focusY);
					postDelayed(this, FRAME_DELAY);
				}
			}
		};
		post(zoomAnimation);
	}

	/** Moves the image back against the edges it must cover, then shows it. */
	private void applyMatrix() {
		RectF rect = getImageRect();
		if (rect != null) {
			suppMatrix.postTranslate(edgeShift(rect.left, rect.right, getWidth()), edgeShift(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(compose());
	}

	private static float edgeShift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	/** Drops the image and any running zoom. */
	@Override
	public void dispose() {
		removeCallbacks(zoomAnimation);
		setImageDrawable(null);
	}
}
