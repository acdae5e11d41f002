/*
 * Reply to a user update, with an integer result in dat.
 */
package com.zalrinor.android.powerinsight.user;

public class UpdateUserResp extends Resp {

	public int dat;

}
