package com.selbenix;

/**
 * The error of the last failing call, as getLastError() hands it on: the server's own 6xx code
 * and message, or one of the codes in PocketDiskConst.
 */
public class ErrorInfo {
	private boolean error;

	private int code;

	private String msg;

	public ErrorInfo(boolean error, int code, String msg) {
		this.error = error;
		this.code = code;
		this.msg = msg;
	}

	public boolean isError() {
		return error;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

}
