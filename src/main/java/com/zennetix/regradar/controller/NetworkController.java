/*
 * Sends form-encoded HTTP requests and returns each body as UTF-8 text. The async methods call
 * onStart on the caller's thread, run execute on a pooled background thread, then post to the main
 * looper, which calls onSuccess or onFailure and then onFinish. syncPost runs the same execute on
 * the calling thread and gives null for any failure. GET puts the parameters in the query string,
 * and POST puts them in the body.
 */
package com.zennetix.regradar.controller;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：表单编码(UTF-8)，后台线程执行，结果回到主线程
 */
public class NetworkController {

	private static NetworkController instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created on the first call; later calls share one executor and one main-thread handler.
	 */
	public static NetworkController getInstance() {
		if (instance == null) {
			instance = new NetworkController();
		}
		return instance;
	}

	public void asyncPost(String url, HttpResponse response) {
		asyncPost(url, null, response);
	}

	public void asyncPost(String url, Map<String, String> params, HttpResponse response) {
		request(url, params, true, response);
	}

	public void asyncGet(String url, Map<String, String> params, HttpResponse response) {
		request(url, params, false, response);
	}

	/**
	 * Blocks the calling thread; null when the request fails.
	 */
	public String syncPost(String url, Map<String, String> params) {
		try {
			return execute(url, params, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void request(final String url, final Map<String, String> params, final boolean post, final HttpResponse response) {
		// onStart runs synchronously, before the request is queued.
		response.onStart();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				String reason = null;
				try {
					body = execute(url, params, post);
				} catch (Exception e) {
					// String.valueOf turns a null message into the text "null", so failure is
					// non-null for every thrown exception. onSuccess runs only when execute
					// returned.
					reason = String.valueOf(e.getMessage());
				}
				final String result = body;
				final String failure = reason;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							response.onSuccess(result);
						} else {
							response.onFailure(failure);
						}
						response.onFinish();
					}
				});
			}
		});
	}

	private String execute(String url, Map<String, String> params, boolean post) throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Keys and values are percent-encoded as UTF-8, and a null value becomes empty.
				// For example, {a=1, b=null} gives "a=1&b=", joined in the map's iteration order.
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		}
		if (!post && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(10 * 1000);
		try {
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// POST always writes a body, even an empty one when there are no parameters.
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, becomes an exception with the
			// message "HTTP <code>".
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// Runs also when the status check or a read throws.
			conn.disconnect();
		}
	}
}
