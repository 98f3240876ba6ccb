/*
 * Holds an HTTP status code and the complete body bytes. It offers the body as UTF-8 text, a fresh
 * stream, a parsed DOM document, or a file written to disk.
 */
package com.telririo.network;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * HTTP 回复。正文在构造时整个读入内存，所以各 as* 方法可以重复、按任意顺序调用。
 */
public class Response {
	private int statusCode;
	private byte[] body;

	public Response(int statusCode, byte[] body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		try {
			// UTF-8 is a charset every Java platform must support, so the platform-charset
			// fallback is not expected to run.
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(body);
		}
	}

	public InputStream asStream() {
		// Each call wraps the same array in a new stream positioned at the start.
		return new ByteArrayInputStream(body);
	}

	public Document asDocument() throws ResponseException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(asStream());
		} catch (Exception e) {
			// Any parser or configuration failure becomes ResponseException, which callers can
			// also catch as HttpException.
			throw new ResponseException(e);
		}
	}

	/** 把原始正文写到 path，其所在目录由调用者建好。 */
	public void saveFile(String path) throws HttpException {
		try {
			// Any existing file at path is replaced rather than appended to.
			FileOutputStream out = new FileOutputStream(path);
			out.write(body);
			out.close();
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}
}
