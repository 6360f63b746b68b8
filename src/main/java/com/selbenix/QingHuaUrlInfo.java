/*
 * Holds one access-code record for a file as plain serializable values: the file's ids, request,
 * expiry and access times, an access limit and count, client and server addresses, a user code, a
 * ttype and a policy. Every field is read and written only through its getter and setter, with no
 * checks, defaults or links between fields. The class can therefore be serialized or filled in by
 * reflection without any call order.
 */
package com.selbenix;

import java.io.Serializable;

public class QingHuaUrlInfo implements Serializable {
	/**
	 * The fixed serialVersionUID keeps earlier serialized instances readable after compatible
	 * changes to the class; changing it makes deserializing those instances fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -7411423605258973778L;
	private Integer id;
    private String accessCode;
    /**
     * All times are kept as raw strings and never parsed here, so any ordering or expiry check is
     * up to the caller and depends on the format the writer used.
     */
    private String requestTime;
    private String expiredTime;
    /**
     * maxAccessTimes and accessTimes are boxed Integers that stay null until set, so comparing
     * them through auto-unboxing throws NullPointerException on an unset record.
     */
    private Integer maxAccessTimes;
    private Integer diskId;
    private Integer fileId;
    private String appId;
    private String accessTime;
    private Integer accessTimes;
    private String clientIp;
    private String appServerIp;
    private String userCode;
    private String ttype;
    private String policy;
    
	public void setPolicy( String policy) {
		this.policy = policy;
	}
	public String getPolicy() {
		return policy;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getAccessCode() {
		return accessCode;
	}
	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}
	public String getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}
	public String getExpiredTime() {
		return expiredTime;
	}
	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}
	public Integer getMaxAccessTimes() {
		return maxAccessTimes;
	}
	public void setMaxAccessTimes(Integer maxAccessTimes) {
		this.maxAccessTimes = maxAccessTimes;
	}
	public Integer getDiskId() {
		return diskId;
	}
	public void setDiskId(Integer diskId) {
		this.diskId = diskId;
	}
	public Integer getFileId() {
		return fileId;
	}
	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getAccessTime() {
		return accessTime;
	}
	public void setAccessTime(String accessTime) {
		this.accessTime = accessTime;
	}
	public Integer getAccessTimes() {
		return accessTimes;
	}
	public void setAccessTimes(Integer accessTimes) {
		this.accessTimes = accessTimes;
	}
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	public String getAppServerIp() {
		return appServerIp;
	}
	public void setAppServerIp(String appServerIp) {
		this.appServerIp = appServerIp;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public String getTtype() {
		return ttype;
	}
	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

}
