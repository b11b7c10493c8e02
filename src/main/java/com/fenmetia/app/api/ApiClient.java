/*
 * Sends one multipart/form-data POST per call and returns the reply body as UTF-8 text. Every
 * parameter becomes a text part and every file a binary part, followed by a closing boundary. One
 * static cookie string carries the session: it is sent on each request when non-empty, replaced by
 * the Set-Cookie values of any 200 reply, and emptied by cleanCookie. Failures are mapped to
 * AppException types: unknown host or refused connection as network, malformed URL or protocol as
 * HTTP error, non-200 status as HTTP code, and any other IO as IO.
 */
package com.fenmetia.app.api;

import com.fenmetia.app.AppException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/**
 * 服务器接口：以 multipart/form-data 方式 POST 参数与文件，保存并回传会话 Cookie
 */
public class ApiClient {

	public static final String UTF_8 = "UTF-8";
	private final static int TIMEOUT_CONNECTION = 20000;
	private final static int TIMEOUT_SOCKET = 20000;
	private static final String LINE_END = "\r\n";

	/**
	 * Shared by every caller and every request in the process.
	 */
	private static String appCookie = "";

	/**
	 * 清除会话Cookie
	 */
	public static void cleanCookie() {
		appCookie = "";
	}

	/**
	 * 提交参数和文件，返回服务器的应答文本
	 */
	public static String _post(String url, Map<String, Object> params, Map<String, File> files) throws AppException {
		// The boundary carries the current time in milliseconds, so each request gets its own
		// delimiter.
		String boundary = "----fenmetia" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_CONNECTION);
			conn.setReadTimeout(TIMEOUT_SOCKET);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", UTF_8);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// An empty string means no session yet, so no Cookie header is sent.
			if (appCookie.length() > 0)
				conn.setRequestProperty("Cookie", appCookie);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				// Values go through toString, so pageIndex 2 is sent as "2". A null value becomes
				// an empty part.
				out.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=" + UTF_8 + LINE_END + LINE_END
						+ (value == null ? "" : value.toString()) + LINE_END).getBytes(UTF_8));
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.write(("--" + boundary + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
							+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes(UTF_8));
					// Each file is streamed in 4 KB chunks, then its part ends with a line break.
					InputStream in = new FileInputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.close();
					out.write(LINE_END.getBytes(UTF_8));
				}
			}
			// The final delimiter ends with "--", which closes the multipart body.
			out.write(("--" + boundary + "--" + LINE_END).getBytes(UTF_8));
			out.flush();
			out.close();

			// A non-200 reply throws before cookies are read, so error replies never change the
			// stored session.
			int statusCode = conn.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw AppException.http(statusCode);
			}
			// 保存服务器返回的Cookie
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
					StringBuilder sb = new StringBuilder();
					for (String ck : header.getValue()) {
						if (sb.length() > 0)
							sb.append("; ");
						// Keeps only the name=value part and drops attributes. "a=1; Path=/" and
						// "b=2" become "a=1; b=2".
						sb.append(ck.split(";")[0]);
					}
					// Replaces the stored cookie outright rather than merging it with the old one.
					appCookie = sb.toString();
				}
			}

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return bos.toString(UTF_8);
		} catch (UnknownHostException | ConnectException e) {
			throw AppException.network(e);
		} catch (MalformedURLException | ProtocolException e) {
			throw AppException.http(e);
		} catch (IOException e) {
			throw AppException.io(e);
		} finally {
			// The connection is closed on every path, including after a thrown status error.
			if (conn != null)
				conn.disconnect();
		}
	}
}
