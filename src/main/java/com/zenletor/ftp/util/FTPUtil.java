package com.zenletor.ftp.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUtil {

	private static final String controlEncoding = "UTF-8";

	private static final long keepAliveTimeOut = 0;

	private static final int connectTimeOut = 10000;

	private static final boolean passiveMode = false;

	// binary型，可存图片/视频/音乐等任何格式的文件。
	private static final int fileType = FTP.BINARY_FILE_TYPE;

	private static final int bufferSize = 1024 * 1024;

	private static final int dataTimeOut = 60000;

	public static int download(String hostname, int port, String userName, String password, String remoteDir, String remoteFile,
			String localFile) {

		System.out.println("download  " + remoteDir + "/" + remoteFile + "  >>>  " + localFile);
		int downloadResult = 0;
		FTPClient ftpClient = null;
		BufferedOutputStream bos = null;
		try {
			ftpClient = getConnect(hostname, port, userName, password);

			// With no separator in the path, Math.max turns -1 into 0, so the parent path is
			// empty.
			String localPath = localFile.substring(0, Math.max(localFile.lastIndexOf(File.separator), 0));
			File dir = new File(localPath);
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}

			// A remote directory that cannot be entered lists as empty, and an empty listing gives
			// 550 here. Otherwise each entry that is not the requested file also sets 550.
			FTPFile[] fs = ftpClient.changeWorkingDirectory(remoteDir) ? ftpClient.listFiles() : new FTPFile[0];
			if (fs.length == 0) {
				downloadResult = 550;
			}
			for (FTPFile ff : fs) {
				if (ff.isFile() && ff.getName().equals(remoteFile)) {
					// The local file is opened only once the remote file is found. Either result
					// breaks out at once, so later entries cannot overwrite 250 or 500.
					bos = new BufferedOutputStream(new FileOutputStream(localFile));
					if (ftpClient.retrieveFile(ff.getName(), bos)) {
						downloadResult = 250;
						break;
					} else {
						downloadResult = 500;
						break;
					}
				} else {
					downloadResult = 550;
				}
			}
			System.out.println(downloadResult);
			return downloadResult;
		} catch (Exception ex) {
			// If getConnect returned null, the NullPointerException lands here and the result
			// stays 0.
			System.out.println(downloadResult);
			return downloadResult;
		} finally {
			disConnect(ftpClient);
			IOUtils.closeQuietly(bos);
		}
	}

	public static int upload(String hostname, int port, String userName, String password, String remoteDir, String remoteFile,
			String localFile) {

		System.out.println("upload " + localFile + "  >>>  " + remoteDir + "/" + remoteFile);
		int uploadResult = 0;
		FTPClient ftpClient = null;
		BufferedInputStream bis = null;
		try {
			ftpClient = getConnect(hostname, port, userName, password);

			File file = new File(localFile);
			// The local file is opened before any remote change, so a missing file returns 500
			// with the remote directory untouched.
			bis = new BufferedInputStream(new FileInputStream(file));
			if (!ftpClient.changeWorkingDirectory(remoteDir)) {
				ftpClient.makeDirectory(remoteDir);
				if (!ftpClient.changeWorkingDirectory(remoteDir)) {
					throw new IOException("cannot enter " + remoteDir);
				}
			}
			int times = 3;
			// With i from 0 to 3 inclusive, this makes up to four attempts, each reading the local
			// file from its start.
			for (int i = 0; i <= times; i++) {
				if (ftpClient.storeFile(remoteFile, bis)) {
					uploadResult = 250;
					break;
				} else {
					uploadResult = 550;
					System.out.println("upload file failure:" + i);
					IOUtils.closeQuietly(bis);
					bis = new BufferedInputStream(new FileInputStream(file));
				}
			}
			System.out.println(uploadResult);
			return uploadResult;
		} catch (Exception ex) {
			uploadResult = 500;
			System.out.println(uploadResult);
			return uploadResult;
		} finally {
			disConnect(ftpClient);
			IOUtils.closeQuietly(bis);
		}
	}

	public static int delete(String hostname, int port, String userName, String password, String remoteDir, String remoteFile) {

		System.out.println("del  " + remoteDir + "/" + remoteFile);
		int status = 0;
		FTPClient ftpClient = null;
		try {
			ftpClient = getConnect(hostname, port, userName, password);
			// The server's raw reply code is returned, for example 250 on success or 550 for a
			// missing file or a remote directory that cannot be entered.
			status = ftpClient.changeWorkingDirectory(remoteDir) ? ftpClient.dele(remoteFile) : ftpClient.getReplyCode();
			System.out.println(status);
			return status;
		} catch (Exception ex) {
			status = 500;
			System.out.println(status);
			return status;
		} finally {
			disConnect(ftpClient);
		}
	}

	/**
	 * Returns null, disconnected, when connect or login throws an IOException. The login result
	 * itself is not checked.
	 */
	public static FTPClient getConnect(String hostname, int port, String userName, String password) {
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.setControlEncoding(controlEncoding);
			// A keep-alive timeout of 0 disables the control-channel keep-alive.
			ftpClient.setControlKeepAliveTimeout(keepAliveTimeOut);
			ftpClient.setConnectTimeout(connectTimeOut);
			ftpClient.connect(hostname, port);
			ftpClient.login(userName, password);
			ftpClient.setDataTimeout(dataTimeOut);
			// The file type must be set after login, because it is sent to the server as a
			// command.
			ftpClient.setFileType(fileType);
			ftpClient.setBufferSize(bufferSize);
			return ftpClient;
		} catch (IOException ex) {
			System.out.println(ex);
			disConnect(ftpClient);
			return null;
		}
	}

	private static void disConnect(FTPClient ftpClient) {
		if (ftpClient != null) {
			try {
				ftpClient.disconnect();
			} catch (IOException ex) {
				System.out.println(ex);
			}
		}
	}

}
