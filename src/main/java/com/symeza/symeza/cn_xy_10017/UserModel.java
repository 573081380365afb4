/*
 * Mutable holder for one user, with plain get and set pairs and no checks; the numeric fields
 * start at 0 and the task strings at null until they are set.
 */
package com.symeza.symeza.cn_xy_10017;

/**
 * The logged-in user: the key the push server knows, the user type (2 is a driver), the current
 * and last reported position, and the state of the V2 task.
 */
public class UserModel {
	/**
	 * The tests expect a logout to leave this as an empty string, not null.
	 */
	private String key;
	/**
	 * 2 marks a driver and the tests use 1 for the other type; the login the push server receives
	 * carries this value as signType.
	 */
	private int userType;
	private double myLatitude;
	private double myLongitude;
	/**
	 * The location test expects the old position to equal the current one once a location update
	 * has been sent and answered.
	 */
	private double myOldLatitude;
	private double myOldLongitude;
	private String v2TaskID;
	private String v2TaskType;
	private String v2TaskStatus;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public void setMyLatitude(double myLatitude) {
		this.myLatitude = myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public void setMyLongitude(double myLongitude) {
		this.myLongitude = myLongitude;
	}

	public double getMyOldLatitude() {
		return myOldLatitude;
	}

	public void setMyOldLatitude(double myOldLatitude) {
		this.myOldLatitude = myOldLatitude;
	}

	public double getMyOldLongitude() {
		return myOldLongitude;
	}

	public void setMyOldLongitude(double myOldLongitude) {
		this.myOldLongitude = myOldLongitude;
	}

	public String getV2TaskID() {
		return v2TaskID;
	}

	public void setV2TaskID(String v2TaskID) {
		this.v2TaskID = v2TaskID;
	}

	public String getV2TaskType() {
		return v2TaskType;
	}

	public void setV2TaskType(String v2TaskType) {
		this.v2TaskType = v2TaskType;
	}

	public String getV2TaskStatus() {
		return v2TaskStatus;
	}

	public void setV2TaskStatus(String v2TaskStatus) {
		this.v2TaskStatus = v2TaskStatus;
	}

	/**
	 * Resets only the three task fields; the key, the type and both positions stay.
	 */
	public void clearV2Status() {
		v2TaskID = null;
		v2TaskType = null;
		v2TaskStatus = null;
	}
}
