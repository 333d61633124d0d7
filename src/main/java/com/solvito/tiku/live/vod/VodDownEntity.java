/*
 * Serializable download progress entry, carried in list broadcasts under the vodentity extra.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * 下载列表中的一项
 */
public class VodDownEntity implements Serializable {

	public int getnStatus;

	public String getVodSubject;

	public int getnPercent;

	public String getDownloadId;

	public long getnLength;
}
