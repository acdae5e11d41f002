/*
 * Server reply to adding a user, carrying the created User in dat.
 */
package com.zalrinor.android.powerinsight.user;

public class AddUserResp extends Resp {

	public User dat;

}
