/*
 * Sends one form-encoded POST with subNo and transId from an Auth, logs the response code and
 * disconnects. It runs synchronously on the calling thread, and any exception is caught and
 * logged, so failures do not reach the caller.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.util.Log;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 認證成功後向廠商計數頁回報一次開啟
public class HamiCount {

	public static void hamipassOpenCount(Auth auth) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HamipassRoot.hami_open_url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			osw.write("subNo=" + URLEncoder.encode(auth.subNo, "utf-8") + "&transId=" + URLEncoder.encode(auth.transId, "utf-8"));
			osw.close();
			// getResponseCode waits for the server's answer; the code is only logged and never
			// checked.
			Log.d("Hami", "count " + conn.getResponseCode());
			conn.disconnect();
		} catch (Exception e) {
			Log.d("Hami", "count " + e.getMessage());
		}
	}
}
