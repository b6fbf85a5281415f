/*
 * Runs an in-process SFTP server on loopback and checks how the application's upload queue on the
 * static RalroVia.server behaves against it. Uploads succeed when host, port and credentials
 * match, and fail with a wrong password or an empty server name. The server accepts only user
 * "rec" with password "secret" and roots every session at a temporary "remote" folder. user.home
 * is pointed at the temporary root so the client reads a known_hosts file holding the generated
 * host key. A session listener counts closed sessions so the test can tell when the failing login
 * has finished.
 */
package ralrovia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;

class FtpUploadServerTest
{
	@Test
	void clipsUploadIntoTheirAccountFolderAndLeaveLocally() throws Exception
	{
		Path root = Files.createTempDirectory("sftp");
		Path src = Files.createDirectories(root.resolve("src"));
		Path dest = Files.createDirectories(root.resolve("remote/dest"));
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("rec") && password.equals("secret"));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Clients see root/remote as "/", so the queue's "/dest/" folder lands in
		// root/remote/dest, which the assertions read directly.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("remote")));
		AtomicInteger closed = new AtomicInteger();
		sshd.addSessionListener(new SessionListener()
		{
			@Override
			public void sessionClosed(Session session)
			{
				closed.incrementAndGet();
			}
		});
		sshd.start();
		String home = System.getProperty("user.home");
		// The old value is saved first and restored in finally, so later tests see the real home
		// folder again.
		System.setProperty("user.home", root.toString());
		Files.createDirectories(root.resolve(".ssh"));
		// A non-default port needs the "[host]:port" form in known_hosts; the key is the host key
		// the server just loaded from the provider.
		Files.writeString(root.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()) + "\n");
		try
		{
			RalroVia.server = new RalroVia();
			RalroVia server = RalroVia.server;
			server.ftp_server = "127.0.0.1";
			server.ftp_port = sshd.getPort();
			server.ftp_user = "rec";
			server.ftp_pass = "secret";
			server.ftp_dest_folder = "/dest/";
			server.file_src_folder = src + "/";
			Files.writeString(src.resolve("a.mp4"), "clip a");
			Files.writeString(src.resolve("b.mp4"), "clip b");
			server.ftpUploadServer.add("7", "a.mp4");
			server.ftpUploadServer.add("7", "b.mp4");
			// Only the later file's removal is awaited; both destination copies and the first
			// file's removal are asserted after it.
			RalroViaTest.await(() -> !Files.exists(src.resolve("b.mp4")));
			assertEquals("clip a", Files.readString(dest.resolve("7/a.mp4")));
			assertEquals("clip b", Files.readString(dest.resolve("7/b.mp4")));
			assertFalse(Files.exists(src.resolve("a.mp4")));

			server.ftp_pass = "wrong";
			Files.writeString(src.resolve("c.mp4"), "clip c");
			server.ftpUploadServer.add("7", "c.mp4");
			// The test expects the rejected login to be the third closed session, after those of
			// the earlier uploads.
			RalroViaTest.await(() -> closed.get() == 3);
			// The extra second lets any late upload or delete happen before the assertions show
			// that neither took place.
			Thread.sleep(1000);
			assertTrue(Files.exists(src.resolve("c.mp4")));
			assertFalse(Files.exists(dest.resolve("7/c.mp4")));

			server.ftp_server = "";
			Files.writeString(src.resolve("d.mp4"), "clip d");
			server.ftpUploadServer.add("7", "d.mp4");
			// An emptied queue shows the entry was taken off. The file must still be in src and
			// absent from the server.
			RalroViaTest.await(() -> server.ftpUploadServer.uploadFileList.isEmpty());
			Thread.sleep(1000);
			assertTrue(Files.exists(src.resolve("d.mp4")));
			assertFalse(Files.exists(dest.resolve("7/d.mp4")));
		}
		finally
		{
			System.setProperty("user.home", home);
			sshd.stop();
			// Reverse order visits children before their parents, so each directory is already
			// empty when it is deleted.
			Files.walk(root).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
