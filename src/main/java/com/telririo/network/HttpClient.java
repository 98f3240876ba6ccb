/*
 * Sends blocking GET and form POST requests with HttpURLConnection and returns the whole body in a
 * Response. encodeParams URL-encodes parameters, which are appended to the query or sent as the
 * body. The final URL then goes through escapeUrl. Any non-2xx status and any I/O failure surface
 * as HttpException, and an opened connection is disconnected in the finally block.
 */
package com.telririo.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 简单的 HTTP 客户端：GET/POST（表单值按 UTF-8 编码）。成功返回 Response，
 * 连接失败或服务器返回错误状态时抛出 HttpException。
 */
public class HttpClient {
	/**
	 * Timeouts are in milliseconds: 20 s to connect and 60 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 60000;

	private String userId;
	private String password;

	public HttpClient() {
	}

	public HttpClient(String userId, String password) {
		setCredentials(userId, password);
	}

	public void setCredentials(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public Response get(String url) throws HttpException {
		return httpRequest(url, null);
	}

	public Response get(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		// Adds '?' when the URL has no query yet, otherwise '&'. For example, "a?x=1" plus [y=2]
		// gives "a?x=1&y=2". An empty list still appends the separator, giving "a?".
		return httpRequest(url + (url.indexOf('?') == -1 ? "?" : "&") + encodeParams(params), null);
	}

	public Response post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		return httpRequest(url, encodeParams(params));
	}

	/** form 为 null 时发 GET，否则把 form 作为表单正文 POST。 */
	private Response httpRequest(String url, String form) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// A non-null form, even an empty one, makes this a POST. setDoOutput must be set
			// before getOutputStream.
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// A status outside 200..299 is thrown before the body is read, so an error body is
			// never returned to the caller.
			if (status < 200 || status >= 300) {
				throw new HttpException("HTTP " + status + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			return new Response(status, body.toByteArray());
		} catch (IOException e) {
			// Also catches MalformedURLException and timeout exceptions, both of which are
			// IOExceptions.
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeParams(ArrayList<BasicNameValuePair> params) throws HttpException {
		StringBuilder sb = new StringBuilder();
		try {
			for (BasicNameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty string, for example "name=".
				String value = p.getValue() == null ? "" : p.getValue();
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (IOException e) {
			throw new HttpException(e);
		}
		return sb.toString();
	}

	/** 调用者不对查询值编码：把空格、中文等非法字符按 UTF-8 转成 %XX，已有的 %XX 保留。 */
	private static String escapeUrl(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			int c = b & 0xff;
			// Control bytes, space, non-ASCII bytes (each UTF-8 byte of a Chinese character) and
			// the listed unsafe ASCII characters become %XX. '%' is not in the list, so existing
			// escapes pass through unchanged. For example, "a b%2F" becomes "a%20b%2F".
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) != -1) {
				sb.append(String.format("%%%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
}
