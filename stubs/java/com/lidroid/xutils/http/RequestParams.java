/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, served by no registry): the body of a request, sent as a form,
 * or as multipart/form-data once a file is added.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final String charset;
	/**
	 * A name added twice keeps only its last value in this stub, since both maps are keyed by
	 * name; xUtils keeps the body parameters in a list and sends each pair.
	 */
	private final Map<String, String> strings = new LinkedHashMap<String, String>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();

	public RequestParams() {
		this("UTF-8");
	}

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void addBodyParameter(String name, String value) {
		strings.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		files.put(name, file);
	}

	/** Writes the body to the connection (the stand-in's own transport, used by HttpUtils). */
	public void writeTo(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (files.isEmpty()) {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : strings.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(e.getKey(), charset)).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
			}
			body.write(form.toString().getBytes(charset));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		} else {
			String boundary = "----xutils" + System.nanoTime();
			for (Map.Entry<String, String> e : strings.entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=" + charset + "\r\n\r\n" + e.getValue() + "\r\n")
						.getBytes(charset));
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + e.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(charset));
				body.write(Files.readAllBytes(e.getValue().toPath()));
				body.write("\r\n".getBytes(charset));
			}
			body.write(("--" + boundary + "--\r\n").getBytes(charset));
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(body.size());
		OutputStream out = connection.getOutputStream();
		body.writeTo(out);
		out.close();
	}
}
