package com.zenletor.ftp.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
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

	/**
	 * Creates a new folder tree for each test and deletes it afterwards, so no files carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Server-side root for the demo user; remote paths such as /docs resolve under it.
	 */
	private File home;

	/**
	 * Client-side folder holding the files that are uploaded and downloaded.
	 */
	private File local;

	private FtpServer server;

	/**
	 * Kept as a string because it is passed straight into the demo's argument list.
	 */
	private String port;

	/** How many more uploads the server reads in full and then fails. */
	private int failingStores;

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("home");
		local = tmp.newFolder("local");
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Write permission lets the demo create directories, store files and delete them.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, so tests do not clash with ports already in
		// use.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener);
		factory.setUserManager(users);
		factory.getFtplets().put("failing", new DefaultFtplet() {
			@Override
			public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws IOException {
				// Post-decrement: with failingStores at 1, the first upload fails and later ones
				// take the normal path; the counter then goes negative, which still counts as no
				// failures.
				if (failingStores-- <= 0) {
					return FtpletResult.DEFAULT;
				}
				try {
					// The 150 reply is sent before reading the data connection, in the order a
					// real STOR follows.
					session.write(new DefaultFtpReply(150, "Opening data connection"));
					// The whole upload is read into a discarded buffer, so the client finishes its
					// transfer before it sees the error.
					session.getDataConnection().openConnection().transferFromClient(session, new ByteArrayOutputStream());
					session.getDataConnection().closeDataConnection();
					session.write(new DefaultFtpReply(451, "Local error in processing"));
				} catch (Exception ex) {
					throw new IOException(ex);
				}
				// SKIP stops the server's own STOR handling, so nothing is written under home.
				return FtpletResult.SKIP;
			}
		});
		server = factory.createServer();
		server.start();
		// The real port is only known once the server has bound the listener, so it is read after
		// start.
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
		// Autoflush is on so every printed line reaches the buffer.
		System.setOut(new PrintStream(buffer, true));
		try {
			FtpDemo.main(args);
		} finally {
			// Restored in finally so an exception from main leaves later output going to the
			// console.
			System.setOut(out);
		}
		// Trimming first removes a trailing line break; with no output at all the result is an
		// empty string.
		String[] lines = buffer.toString().trim().split("\\R");
		return lines[lines.length - 1];
	}

	@Test
	public void uploadMakesRemoteDirAndStoresFile() throws Exception {
		File file = new File(local, "a.txt");
		Files.write(file.toPath(), "hello".getBytes());
		// The first upload is answered 451, yet 250 is expected, so this passes only if the demo
		// gets past that failure.
		failingStores = 1;
		assertEquals("250", run("-u", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt", file.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(new File(home, "docs/a.txt").toPath())));

		assertEquals("500", run("-u", "127.0.0.1", port, "demo", "secret", "/x/y", "a.txt", file.getPath()));
		// Confirms a failed upload does not drop the file into the home root.
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void downloadFetchesFileIntoNewLocalDir() throws Exception {
		new File(home, "docs").mkdir();
		Files.write(new File(home, "docs/b.txt").toPath(), "data".getBytes());
		Files.write(new File(home, "docs/c.txt").toPath(), "other".getBytes());
		File file = new File(local, "sub/b.txt");
		assertEquals("250", run("download", "127.0.0.1", port, "demo", "secret", "/docs", "b.txt", file.getPath()));
		assertEquals("data", new String(Files.readAllBytes(file.toPath())));

		// A same-named file in the root means 550 can only come from the missing directory, not a
		// fallback download.
		Files.write(new File(home, "b.txt").toPath(), "wrong".getBytes());
		assertEquals("550", run("download", "127.0.0.1", port, "demo", "secret", "/none", "b.txt", file.getPath()));
	}

	@Test
	public void deleteRemovesRemoteFile() throws Exception {
		new File(home, "docs").mkdir();
		File remote = new File(home, "docs/a.txt");
		Files.write(remote.toPath(), "x".getBytes());
		assertEquals("250", run("-del", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt"));
		assertFalse(remote.exists());

		File same = new File(home, "a.txt");
		Files.write(same.toPath(), "x".getBytes());
		// The root file must survive, so the delete did not fall back to the current directory.
		assertEquals("550", run("-del", "127.0.0.1", port, "demo", "secret", "/none", "a.txt"));
		assertTrue(same.exists());
	}

	@Test
	public void unknownActionEchoesArgumentsAndPrints500() {
		// Expected form: each argument followed by two spaces, then 500.
		assertEquals("list  127.0.0.1  " + port + "  demo  secret  /docs  a.txt  500",
				run("list", "127.0.0.1", port, "demo", "secret", "/docs", "a.txt"));
	}

	@Test
	public void errorPaths() throws Exception {
		new File(home, "docs").mkdir();
		Files.write(new File(home, "docs/c.txt").toPath(), "other".getBytes());
		String missing = new File(local, "missing.txt").getPath();
		assertEquals("500", run("upload", "127.0.0.1", port, "demo", "secret", "/new", "a.txt", missing));
		// The missing local file must stop the run before the remote directory is created.
		assertFalse(new File(home, "new").exists());

		File kept = new File(local, "kept.txt");
		Files.write(kept.toPath(), "keep".getBytes());
		assertEquals("550", run("-d", "127.0.0.1", port, "demo", "secret", "/docs", "b.txt", kept.getPath()));

		// Binding and closing a socket yields a port that is very likely free, so connecting to it
		// is expected to fail.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("0", run("-d", "127.0.0.1", String.valueOf(closed), "demo", "secret", "/docs", "b.txt", kept.getPath()));
		// Covers both failed downloads: the existing local file keeps its contents.
		assertEquals("keep", new String(Files.readAllBytes(kept.toPath())));
	}
}
