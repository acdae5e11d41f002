/*
 * Reply listing ownership strings in dat, on top of err and desc.
 */
package com.zalrinor.android.powerinsight.user;

import java.util.ArrayList;

public class QueryOwnershipResp extends Resp {

	public ArrayList<String> dat;

}
