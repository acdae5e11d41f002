/*
 * Reply to a password change, with an integer result in dat.
 */
package com.zalrinor.android.powerinsight.user;

public class EditPwdResp extends Resp {

	public int dat;

}
