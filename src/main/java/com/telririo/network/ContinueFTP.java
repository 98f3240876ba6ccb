/*
 * Wraps a commons-net FTPClient so files can be transferred over one logged-in session. connect
 * must succeed first. It switches to passive binary mode and records the starting directory.
 * upload walks into the target folders and leaves the session there, so callers return with
 * backToHomeDir before the next transfer. Closing through Closeable logs out and disconnects.
 */
package com.telririo.network;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP 附件上传下载（commons-net FTPClient）。远程路径相对于登录后的主目录。
 */
public class ContinueFTP implements Closeable {
	private FTPClient ftpClient = new FTPClient();
	/**
	 * Default value until connect replaces it with the server's working directory after login.
	 */
	private String homeDir = "/";

	public ContinueFTP() {
		ftpClient.setControlEncoding("UTF-8");
	}

	public boolean connect(String host, int port, String user, String password) throws IOException {
		ftpClient.connect(host, port);
		// A refused login returns false while the control connection stays open; disconnect still
		// closes it.
		if (!ftpClient.login(user, password)) {
			return false;
		}
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		homeDir = ftpClient.printWorkingDirectory();
		return true;
	}

	/** 上传本地文件；remotePath 中的各级目录不存在时逐级创建并进入，之后需 backToHomeDir。 */
	public boolean upload(String localPath, String remotePath) throws IOException {
		// Every segment but the last is a folder, entered relative to the current directory. For
		// example, "a/b/x.jpg" enters a, then b, and stores x.jpg. Empty segments from a leading
		// or doubled slash are skipped, so "/a/x.jpg" is treated like "a/x.jpg".
		String[] parts = remotePath.split("/");
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			if (!ftpClient.changeWorkingDirectory(parts[i])) {
				// The result of makeDirectory is not checked; the second change of directory
				// decides success.
				ftpClient.makeDirectory(parts[i]);
				if (!ftpClient.changeWorkingDirectory(parts[i])) {
					return false;
				}
			}
		}
		InputStream in = new FileInputStream(localPath);
		try {
			return ftpClient.storeFile(parts[parts.length - 1], in);
		} finally {
			in.close();
		}
	}

	/** 下载远程文件到 localPath（所在目录由调用者建好）；失败时不留下残缺文件。 */
	public boolean download(String remotePath, String localPath) throws IOException {
		OutputStream out = new FileOutputStream(localPath);
		boolean ok;
		try {
			ok = ftpClient.retrieveFile(remotePath, out);
		} finally {
			out.close();
		}
		// The stream is closed before the delete, so the partial file is no longer held open.
		if (!ok) {
			new File(localPath).delete();
		}
		return ok;
	}

	public boolean backToHomeDir() throws IOException {
		return ftpClient.changeWorkingDirectory(homeDir);
	}

	/** 登出并断开；连接已断、登出失败时也关闭连接。 */
	public void disconnect() throws IOException {
		if (ftpClient.isConnected()) {
			try {
				ftpClient.logout();
			} finally {
				ftpClient.disconnect();
			}
		}
	}

	@Override
	public void close() throws IOException {
		disconnect();
	}
}
