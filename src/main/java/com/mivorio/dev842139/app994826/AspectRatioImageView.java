package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio, optionally capped by a
 * fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// retrieve xml values
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		// adjust is a bit set: 0x01 enables width matching and 0x02 enables height matching,
		// so a value of 3 enables both.
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// -1 means no reference view. Both ratios default to 1.0.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// some padding of the view
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		double maxWidth = widthSize - paddingX;
		double maxHeight = heightSize - paddingY;

		// if we are using a reference view for determining max view dimensions:
		if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The cap applies only when a reference id is set and a ratio differs from 1.0. The
			// search walks up through the ancestors and stops at the first one with that id.
			boolean foundParent = false;
			View parent = (View) this.getParent();
			while (parent != null && !foundParent) {
				if (parent.getId() == parentId) {
					foundParent = true;
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double parentWidth;
						// A fixed positive layout size wins over the measured size, because
						// MATCH_PARENT and WRAP_CONTENT are negative. Example: lp.width 400,
						// widthRatio 0.5 and padding 20 give a cap of 180.
						if (lp.width > 0) {
							parentWidth = lp.width;
						} else {
							parentWidth = parent.getMeasuredWidth();
						}
						double maxParentWidth = (parentWidth * widthRatio - paddingX);

						double maxParentHeight;
						if (lp.height > 0) {
							maxParentHeight = (((double) lp.height) * heightRatio - paddingY);
						} else {
							maxParentHeight = (((double) parent.getMeasuredHeight()) * heightRatio - paddingY);
						}

						// Non-positive caps, such as those from an ancestor not yet measured, are
						// ignored. A cap only ever shrinks the available space.
						if (maxParentWidth > 0 && maxWidth > maxParentWidth) {
							maxWidth = maxParentWidth;
						}

						if (maxParentHeight > 0 && maxHeight > maxParentHeight) {
							maxHeight = maxParentHeight;
						}
					}
				} else {
					// The window root's parent is not a View, so the walk ends there.
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
			}
		}

		// do we need to worry about resizing the view at all?
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				// potential scale for each dimension
				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so measuring falls back to the
				// default.
				if (origW <= 0 || origH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double scaleW = Math.abs(maxWidth / origW);
				double scaleH = Math.abs(maxHeight / origH);

				// smallest of these scales is what we want
				double scale = Math.min(scaleW, scaleH);

				// Example: a 200x100 drawable in 300x300 gives scaleW 1.5 and scaleH 3. The scale
				// is 1.5, so the view is 300x150 plus padding, rounded to the nearest pixel.
				widthSize = (int) (origW * scale + 0.5) + paddingX;
				heightSize = (int) (origH * scale + 0.5) + paddingY;

				super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
			} else if (matchWidth) {
				double origW = d.getIntrinsicWidth();

				if (origW > 0) {
					double origH = d.getIntrinsicHeight();

					// we take our target width, measured in pixels less the padding
					widthSize = (int) (maxWidth * origH / origW + 0.5) + paddingY;

					// The width spec is passed through unchanged. Only the height is forced to
					// EXACTLY.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				// take in pixels, less the padding
				double origH = d.getIntrinsicHeight();

				if (origH > 0) {
					double origW = d.getIntrinsicWidth();

					// we take our target height, measured in pixels less the padding, and adjust by original ratio
					heightSize = (int) (maxHeight * origW / origH + 0.5) + paddingX;

					// The height spec is passed through unchanged. Only the width is forced to
					// EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
