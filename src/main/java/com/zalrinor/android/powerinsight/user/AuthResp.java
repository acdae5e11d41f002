/*
 * Authentication reply whose dat holds the expiry, token and user stub.
 */
package com.zalrinor.android.powerinsight.user;

public class AuthResp extends Resp {

	public Dat dat;
}
