/*
 * Base reply with the err and desc fields, inherited by each reply class shown.
 */
package com.zalrinor.android.powerinsight.user;

public class Resp {

	public int err;

	public String desc;

}
