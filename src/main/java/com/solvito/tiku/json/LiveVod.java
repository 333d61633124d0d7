/*
 * Holds a recording's status and local path, both starting as empty strings.
 */
package com.solvito.tiku.json;

/**
 * 直播录制件
 */
public class LiveVod {

	public String status = "";

	public String localPath = "";
}
