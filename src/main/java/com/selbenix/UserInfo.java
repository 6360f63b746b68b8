/*
 * Holds a user's code, auth code, app directory id and last access time as plain fields, set and
 * read only through accessors without any checks.
 */
package com.selbenix;

public class UserInfo {
	private String userCode;

	private String authCode;

	private int diskId;

	private String rootDirId;

	private String appDirId;

	/**
	 * lastAccessTime is a primitive long, so an unset value reads as 0 rather than null.
	 */
	private long lastAccessTime;

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAppDirId(String appDirId) {
		this.appDirId = appDirId;
	}

	public String getAppDirId() {
		return appDirId;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

}
