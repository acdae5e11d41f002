/*
 * Reply carrying a list of User records in dat.
 */
package com.zalrinor.android.powerinsight.user;

import java.util.List;

public class QuerySlaveResp extends Resp {

	public List<User> dat;

}
