/*
 * Full user account record that can pass between Android components as a Parcelable. The public
 * constructor sets every field. writeToParcel and the private Parcel constructor must agree on one
 * layout: id first, then eight strings in one array, then permission, then accountLevel.
 */
package com.zalrinor.android.powerinsight.user;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	public static final int LEVEL_ROOT = 0;

	public static final int LEVEL_SERVICE = 1;

	public static final int LEVEL_GENERAL = 2;

	public static final int PERMISSION_ENGINEER = 0;

	public static final int PERMISSION_SERVICE = 1;

	public static final int PERMISSION_AGENT = 2;

	public static final int PERMISSION_SPECIAL = 3;

	public static final int PERMISSION_GENERA = 4;

	public int id;

	public String username;

	public String password;

	public String name;

	public String companyName;

	public String companyLocation;

	public String phoneNumber;

	public String ownership;

	public int permission;

	public int accountLevel;

	public String mostRecently;

	public User(int id, String username, String password, String name, String companyName, String companyLocation,
			String phoneNumber, String ownership, int permission, int accountLevel, String mostRecently) {
		super();
		this.id = id;
		this.username = username;
		this.password = password;
		this.name = name;
		this.companyName = companyName;
		this.companyLocation = companyLocation;
		this.phoneNumber = phoneNumber;
		this.ownership = ownership;
		this.permission = permission;
		this.accountLevel = accountLevel;
		this.mostRecently = mostRecently;
	}

	private User(Parcel source) {
		id = source.readInt();
		// The length must equal the eight strings that writeToParcel writes, because
		// readStringArray throws a RuntimeException when the parcelled length differs.
		String[] stringArr = new String[8];
		source.readStringArray(stringArr);
		username = stringArr[0];
		password = stringArr[1];
		name = stringArr[2];
		companyName = stringArr[3];
		companyLocation = stringArr[4];
		phoneNumber = stringArr[5];
		ownership = stringArr[6];
		// mostRecently is at index 7, after ownership, so its slot follows the write array rather
		// than the order in which the fields are declared.
		mostRecently = stringArr[7];
		// The two ints come after the string array, in the same order that writeToParcel writes
		// them.
		permission = source.readInt();
		accountLevel = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeStringArray(new String[] { username, password, name, companyName, companyLocation, phoneNumber,
				ownership, mostRecently });
		dest.writeInt(permission);
		dest.writeInt(accountLevel);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
