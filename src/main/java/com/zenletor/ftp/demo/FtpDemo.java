/*
 * Runs one FTP action from positional command-line arguments: the action word, matched
 * case-insensitively, picks download, upload or delete in FTPUtil, whose result code is ignored
 * here.
 */
package com.zenletor.ftp.demo;

import com.zenletor.ftp.util.FTPUtil;

public class FtpDemo {

	public static void main(String[] args) {

		// Fewer than seven arguments throws ArrayIndexOutOfBoundsException before any action runs.
		String action = args[0];
		String hostname = args[1];
		int port = Integer.valueOf(args[2]);
		String userName = args[3];
		String password = args[4];
		String remotePath = args[5];
		String remoteFile = args[6];

		if ("-d".equalsIgnoreCase(action) || "download".equalsIgnoreCase(action)) {
			// Only download and upload read an eighth argument, the local file path.
			String localPath = args[7];
			FTPUtil.download(hostname, port, userName, password, remotePath, remoteFile, localPath);
		} else if ("-u".equalsIgnoreCase(action) || "upload".equalsIgnoreCase(action)) {
			String localPath = args[7];
			FTPUtil.upload(hostname, port, userName, password, remotePath, remoteFile, localPath);
		} else if ("-del".equalsIgnoreCase(action) || "delete".equalsIgnoreCase(action)) {
			FTPUtil.delete(hostname, port, userName, password, remotePath, remoteFile);
		} else {
			// An unknown action prints every argument followed by 500.
			for (int i = 0; i < args.length; i++) {
				System.out.print(args[i] + "  ");
			}
			System.out.println(500);
		}
	}

}
