package com.zenletor.ftp.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each job through FtpDemo.main against an embedded FTP server on loopback. */
public class FtpDemoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	private File local;

	private FtpServer server;

	private String port;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("home");
		local = tmp.newFolder("local");
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		port = String.valueOf(listener.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs FtpDemo.main and returns the last line it prints, the result code. */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			FtpDemo.main(args);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().trim().split("\\R");
		return lines[lines.length - 1];
	}

	@Test
	public void uploadMakesRemoteDirAndStoresFile() throws Exception {
		File file = new File(local, "a.txt");
		Files.write(file.toPath(), "hello".getBytes());
		assertEquals("250", run("-u", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt", file.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(new File(home, "docs/a.txt").toPath())));
	}

	@Test
	public void downloadFetchesFileIntoNewLocalDir() throws Exception {
		new File(home, "docs").mkdir();
		Files.write(new File(home, "docs/b.txt").toPath(), "data".getBytes());
		Files.write(new File(home, "docs/c.txt").toPath(), "other".getBytes());
		File file = new File(local, "sub/b.txt");
		assertEquals("250", run("download", "127.0.0.1", port, "demo", "secret", "/docs", "b.txt", file.getPath()));
		assertEquals("data", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void deleteRemovesRemoteFile() throws Exception {
		new File(home, "docs").mkdir();
		File remote = new File(home, "docs/a.txt");
		Files.write(remote.toPath(), "x".getBytes());
		assertEquals("250", run("-del", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt"));
		assertFalse(remote.exists());
	}

	@Test
	public void unknownActionEchoesArgumentsAndPrints500() {
		assertEquals("list  127.0.0.1  " + port + "  demo  secret  /docs  a.txt  500",
				run("list", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt"));
	}

	@Test
	public void errorPaths() throws Exception {
		new File(home, "docs").mkdir();
		Files.write(new File(home, "docs/c.txt").toPath(), "other".getBytes());
		String missing = new File(local, "missing.txt").getPath();
		assertEquals("500", run("upload", "127.0.0.1", port, "demo", "secret", "/new", "a.txt", missing));
		assertFalse(new File(home, "new").exists());

		assertEquals("550", run("-d", "127.0.0.1", port, "demo", "secret", "/docs", "b.txt", missing));

		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("0", run("-d", "127.0.0.1", String.valueOf(closed), "demo", "secret", "/docs", "b.txt", missing));
	}
}
