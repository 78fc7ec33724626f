/*
 * Tests three custom views inside a plain activity, using attribute sets built in code instead of
 * inflated layouts. For AspectRatioImageView the tests check measured sizes with a 200×100 bitmap
 * under different adjust settings. For TintableImageView they check the colour filter, whether set
 * from an XML attribute or from a state list. For SlidingPanel they check that its saved state
 * survives a Parcel round trip and that a fade ends in GONE.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.os.Parcelable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest
{
	/**
	 * A fully set-up activity gives the views their context and, once a view becomes its content,
	 * a window in which it is measured.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Zero padding makes the measured size equal to the drawable's box, so the 2:1 ratio of the
	 * 200×100 bitmap shows directly in the results.
	 */
	private AspectRatioImageView aspectView(String adjust)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.setPadding(0, 0, 0, 0);
		return view;
	}

	@Test
	public void aspectRatioViewFitsDrawableIntoBothOrOneDimension()
	{
		int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

		// With AT_MOST 300 in both directions, a 2:1 drawable fits as 300 wide by about 150 high.
		AspectRatioImageView both = aspectView("width|height");
		both.measure(atMost300, atMost300);
		int w = both.getMeasuredWidth(), h = both.getMeasuredHeight();
		assertEquals(2.0, (double) w / h, 0.05);
		assertEquals(300, w);

		// The width is fixed at exactly 300, and only the height follows the ratio, giving 300 / 2
		// = 150.
		AspectRatioImageView widthOnly = aspectView("width");
		widthOnly.measure(exactly300, atMost300);
		assertEquals(300, widthOnly.getMeasuredWidth());
		assertEquals(widthOnly.getMeasuredWidth() / 2, widthOnly.getMeasuredHeight());
	}

	@Test
	public void aspectRatioViewWithoutItsReferenceAncestorMeasuresInAWindow()
	{
		// The parentId refers to splash_view, which is not in this activity's hierarchy because
		// the view itself becomes the content. The 2:1 ratio must still hold.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
			.addAttribute(R.attr.parentId, "@id/splash_view").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		activity.setContentView(view);
		ShadowLooper.idleMainLooper();
		assertEquals(2.0, (double) view.getMeasuredWidth() / view.getMeasuredHeight(), 0.05);
	}

	@Test
	public void tintableViewTintsPerStateAndFromXml()
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#FF0000").build();
		TintableImageView fromXml = new TintableImageView(activity, attrs);
		// A tintColor of #FF0000 becomes a SRC_IN filter with opaque red.
		assertEquals(new android.graphics.PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), fromXml.getColorFilter());

		TintableImageView view = new TintableImageView(activity, null);
		// The pressed spec comes first, so pressing gives green and any other state falls through
		// to the empty spec, which gives blue.
		view.setTintList(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { 0xFF00FF00, 0xFF0000FF }), PorterDuff.Mode.SRC_IN);
		android.graphics.ColorFilter normal = view.getColorFilter();
		view.setPressed(true);
		assertNotEquals(normal, view.getColorFilter());
		assertEquals(new android.graphics.PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// Passing a null list removes the filter entirely.
		view.setTintList(null, PorterDuff.Mode.SRC_IN);
		assertEquals(null, view.getColorFilter());
	}

	@Test
	public void slidingPanelRestoresVisibilityThroughParcel()
	{
		SlidingPanel panel = new SlidingPanel(activity, null);
		// Hierarchy state is stored under the view id, so the panel needs one for its state to be
		// saved and restored.
		panel.setId(R.id.splash_view);
		panel.setVisibility(View.INVISIBLE);
		SparseArray<Parcelable> state = new SparseArray<Parcelable>();
		panel.saveHierarchyState(state);
		// The state is written to a Parcel and read back through CREATOR, so writeToParcel and the
		// reading constructor are tested too. setDataPosition(0) rewinds the parcel before the
		// read.
		android.os.Parcel parcel = android.os.Parcel.obtain();
		state.get(R.id.splash_view).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		state.put(R.id.splash_view, SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));

		// A new panel with the same id takes its state from the key that the first panel saved
		// under.
		SlidingPanel restored = new SlidingPanel(activity, null);
		restored.setId(R.id.splash_view);
		restored.restoreHierarchyState(state);
		assertEquals(View.INVISIBLE, restored.getVisibility());
	}

	@Test
	public void slidingPanelFadesOutThenIsGone()
	{
		SlidingPanel panel = new SlidingPanel(activity, null);
		activity.setContentView(panel);
		// The panel stays visible while it fades and is GONE once 400 ms of looper time have
		// passed.
		panel.startFade();
		assertEquals(View.VISIBLE, panel.getVisibility());
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, panel.getVisibility());
	}
}
