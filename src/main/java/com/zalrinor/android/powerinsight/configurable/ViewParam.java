package com.zalrinor.android.powerinsight.configurable;

/**
 * This abstract class is used to hold the constructing param of all the view
 * types.
 * 
 */

public abstract class ViewParam {
	/**
	 * Returns the subclass's TYPE_VIEW code. Codes 0 to 4 are taken by the subclasses here.
	 */
	public abstract int getViewType();
}
