/*
 * Converts dp to whole pixels using the display density from the given context's resources.
 */
package com.zalrinor.android.powerinsight;

import android.content.Context;

public class DensityUtil
{
	/** dp to whole pixels, rounded. */
	public static int dip2px(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
