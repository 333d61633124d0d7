package com.gensee.download;

/**
 * 展视互动(Gensee) SDK 的替代（注册库中没有）：下载列表中的一个录制件，名字就是它的 vodId。
 */
public class VodDownLoadEntity {

	String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}

	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}
}
