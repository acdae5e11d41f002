/*
 * Authentication payload of token, expiry and user stub that can pass between Android components
 * as a Parcelable. writeToParcel and the private Parcel constructor, reached through CREATOR, must
 * handle the fields in the same order.
 */
package com.zalrinor.android.powerinsight.user;

import android.os.Parcel;
import android.os.Parcelable;

public class Dat implements Parcelable {

	public long expire;
	public String token;
	public UsrStub user;

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public UsrStub getUser() {
		return user;
	}

	public void setUser(UsrStub user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "Dat [expire=" + expire + ", token=" + token + ", user=" + user + "]";
	}

	public static final Parcelable.Creator<Dat> CREATOR = new Parcelable.Creator<Dat>() {

		@Override
		public Dat createFromParcel(Parcel source) {
			return new Dat(source);
		}

		@Override
		public Dat[] newArray(int size) {
			return new Dat[size];
		}
	};

	/**
	 * Reads expire, then token, then user, matching writeToParcel; reordering either side corrupts
	 * every field read after the change.
	 */
	private Dat(Parcel src) {
		expire = src.readLong();
		token = src.readString();
		// UsrStub's class loader lets the nested Parcelable be rebuilt through its own CREATOR.
		user = src.readParcelable(UsrStub.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(expire);
		dest.writeString(token);
		dest.writeParcelable(user, flags);
	}

}
