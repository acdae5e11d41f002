/*
 * Compact user identity (id, the usr string, permission and level) that Dat carries and that can
 * be parcelled between components. gts records a wall-clock time when the stub is built directly.
 */
package com.zalrinor.android.powerinsight.user;

import android.os.Parcel;
import android.os.Parcelable;

public class UsrStub implements Parcelable {

	public int id;

	public String usr;

	public int permission;

	public int accountLevel;

	public long gts;

	public UsrStub(int id, String usr, int permission, int accountLevel) {
		super();
		this.id = id;
		this.usr = usr;
		this.permission = permission;
		this.accountLevel = accountLevel;
		// The current time in milliseconds is stamped only on direct construction; copies rebuilt
		// from a Parcel keep the value that was written.
		gts = System.currentTimeMillis();
	}

	private UsrStub(Parcel src) {
		usr = src.readString();
		// Three ints in a fixed order (id, permission, accountLevel); the array length must match
		// what writeToParcel wrote.
		int[] intArr = new int[3];
		src.readIntArray(intArr);
		id = intArr[0];
		permission = intArr[1];
		accountLevel = intArr[2];
		gts = src.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(usr);
		dest.writeIntArray(new int[] { id, permission, accountLevel });
		dest.writeLong(gts);
	}

	public static final Parcelable.Creator<UsrStub> CREATOR = new Parcelable.Creator<UsrStub>() {

		@Override
		public UsrStub[] newArray(int size) {
			return new UsrStub[size];
		}

		@Override
		public UsrStub createFromParcel(Parcel source) {
			return new UsrStub(source);
		}
	};

	@Override
	public String toString() {
		return "UsrStub [id=" + id + ", usr=" + usr + ", permission=" + permission + ", accountLevel=" + accountLevel
				+ ", gts=" + gts + "]";
	}
}
