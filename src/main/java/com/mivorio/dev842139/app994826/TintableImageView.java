/*
 * ImageView that tints its drawable from a ColorStateList read from the tintColor attribute or set
 * through setTintList. The color for the current drawable state is applied as a color filter in a
 * PorterDuff mode, SRC_IN unless set otherwise, and drawableStateChanged reapplies it so a
 * stateful list follows state changes such as pressed or focused.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);

		loadAttributes(context, attributeSet, 0);
	}

	public TintableImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		
		loadAttributes(context, attributeSet, defStyle);
	}

	private void applyTint()
	{
		if (tintList != null)
		{
			// States with no matching entry fall back to TRANSPARENT.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle)
	{
		if (context == null)
		{
			return;
		}

		// A missing color resource ends loading quietly: recycle and applyTint are skipped and the
		// view stays untinted.
		try
		{
			final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);

			// A resource reference is resolved through AppCompatResources, which can inflate
			// color-state-list XML on older releases; otherwise the attribute is read directly,
			// such as a literal color.
			final int rid = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
			if (rid != 0)
			{
				tintList = AppCompatResources.getColorStateList(context, rid);
			}
			else
			{
				tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
			}

			a.recycle();
			
			applyTint();
		}
		catch (Resources.NotFoundException e)
		{
		}
	}

	/**
	 * Sets the tint to be applied to the view drawable.
	 *
	 * @param tint the tint to apply, may be {@code null} to clear tint
	 * @param tintMode the mode to apply the tint with
	 */
	public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
	{
		// Both values are stored even when tint is null, so the mode is kept for the next tint.
		this.tintList = tint;
		this.tintMode = tintMode;

		if (tint != null)
		{
			super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A non-stateful list yields one color for every state, so reapplying is skipped.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}
