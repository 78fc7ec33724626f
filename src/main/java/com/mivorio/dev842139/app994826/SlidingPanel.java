/*
 * A LinearLayout that can fade itself out and keep its visibility across state saves. The
 * constructor reads the fade duration from XML attributes, loads the fade animation and attaches a
 * listener. startFade runs that animation, and when it ends the listener hides the panel with
 * GONE. onSaveInstanceState packs the current visibility into a SavedState parcel, and
 * onRestoreInstanceState unpacks it, so a hidden panel stays hidden after the view is recreated.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300; 
	private boolean isAnimating = false;
	
	private Animation fadeAnimation = null;

	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		// Runs once the fade finishes: GONE also frees the panel's layout space, and the animating
		// flag set in startFade is cleared.
		public final void onAnimationEnd(Animation animation)
		{
			setVisibility(View.GONE);
			isAnimating = false;
		}

		public final void onAnimationRepeat(Animation animation) { }
		public final void onAnimationStart(Animation animation) { }
	};

	public SlidingPanel(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		
		TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when fadeDuration is not set.
		duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		// Set after loading, so the XML attribute overrides whatever duration the animation
		// resource declares.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	public void startFade()
	{
		isAnimating = true;
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The casts rely on the state having come from onSaveInstanceState above; any other
		// Parcelable type throws ClassCastException.
		super.onRestoreInstanceState(((SavedState) state).getSuperState());
		setVisibility(((SavedState) state).visibility);
	}

	static class SavedState extends BaseSavedState
	{
		int visibility;
		
	    /**
	     * Reads must mirror writeToParcel: superclass fields first, then the single visibility
	     * int.
	     */
	    private SavedState(Parcel parcel)
	    {
	        super(parcel);
	        
	        visibility = parcel.readInt();
	    }
	    
	    SavedState(Parcelable superState)
	    {
	        super(superState);
	    }

	    public void writeToParcel(Parcel out, int flags)
	    {
	        super.writeToParcel(out, flags);
	        
	        out.writeInt(visibility);
	    }

	    /**
	     * Required by the Parcelable contract so the framework can rebuild SavedState objects from
	     * a parcel.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public final SavedState[] newArray(int length)
			{
				return new SavedState[length];
			}
	
			public final SavedState createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}
		};
	}
}
