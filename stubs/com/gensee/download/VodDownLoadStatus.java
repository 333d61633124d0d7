package com.gensee.download;

/**
 * 展视互动(Gensee) SDK 的替代（注册库中没有）：录制件的下载状态。
 */
public enum VodDownLoadStatus {

	BEGIN, START, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
