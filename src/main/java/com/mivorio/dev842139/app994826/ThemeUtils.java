/*
 * Static helpers that resolve theme attributes and derive colours with ColorUtils.
 * resolveThemeAttr gives a theme id for getThemeColor to read, while getAttrColor reads the
 * context's own theme.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours for the music controls, read from the activity's theme and from the theme its
 * toolbar_theme attribute names.
 */
public class ThemeUtils
{
	/** The resource a theme attribute refers to (such as a theme), or 0 when it is not set. */
	public static int resolveThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute pointing at a style yields that style's
		// resourceId.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of the given theme: the colour of a toolbar's title and icons. */
	public static int getThemeColor(Context context, int themeRes)
	{
		TypedArray array = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
		// Opaque black is the fallback when the theme lacks the attribute. The array is recycled
		// only after the colour is read, since a recycled array must not be used.
		int color = array.getColor(0, 0xFF000000);
		array.recycle();
		return color;
	}

	/** The colour made fully opaque, so it reads on any background. */
	public static int getReadableColor(int color)
	{
		// Example: 0x40FFFFFF becomes 0xFFFFFFFF, with the RGB channels unchanged.
		return ColorUtils.setAlphaComponent(color, 0xFF);
	}

	/** Half-way between the two colours at half opacity: the look of a control that is off. */
	public static int blendColor(int baseColor, int color)
	{
		// Example: black 0xFF000000 and white 0xFFFFFFFF blend to 0xFF7F7F7F, and then the alpha
		// set to 0x80 gives 0x807F7F7F.
		return ColorUtils.setAlphaComponent(ColorUtils.blendARGB(baseColor, color, 0.5f), 0x80);
	}

	/** The colour value of an attribute of the context's theme, such as colorPrimary. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, 0xFF000000);
		array.recycle();
		return color;
	}
}
