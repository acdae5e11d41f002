/*
 * Reply to deleting a user, with an integer result in dat.
 */
package com.zalrinor.android.powerinsight.user;

public class DeleteUserResp extends Resp {

	public int dat;

}
