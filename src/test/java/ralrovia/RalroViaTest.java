/*
 * Holds the polling and clock helpers that the other tests share, plus tests of the settings file
 * and of command.lst scheduling. One test writes config.properties and checks each field,
 * including the fall back to port 22 when the port cannot be parsed. The scheduling test runs
 * RalroVia.run on a daemon thread and rewrites command.lst. It checks which lines become cameras,
 * that a changed line updates the existing camera in place, that a dropped line removes its camera
 * and thread, and that re-adding it builds a new instance.
 */
package ralrovia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class RalroViaTest
{
	/**
	 * Each schedule call adds 1000 first, so successive lists get strictly increasing modification
	 * times: 2000, 3000 and so on.
	 */
	private long version = 1000;

	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 100 ms for up to 150 tries, about 15 seconds. The final assertion turns a
		// timeout into a test failure.
		for(int i=0;i<150&&!done.getAsBoolean();i++)
			Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	static int minuteOfDay()
	{
		Calendar rightNow = Calendar.getInstance();
		return rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE);
	}

	@Test
	void startReadsItsSettingsFromConfigProperties() throws Exception
	{
		Path config = Path.of("config.properties");
		try
		{
			Files.writeString(config, "ftp_server=localhost\nftp_port=2222\nftp_user=rec\nftp_pass=secret\nftp_dest_folder=/srv/clips/\nfile_src_folder=/var/clips/\n");
			RalroVia server = new RalroVia();
			assertEquals(Arrays.asList("localhost", 2222, "rec", "secret", "/srv/clips/", "/var/clips/"), Arrays.asList(server.ftp_server, server.ftp_port, server.ftp_user, server.ftp_pass, server.ftp_dest_folder, server.file_src_folder));

			Files.writeString(config, "ftp_port=twenty\n");
			assertEquals(22, new RalroVia().ftp_port);
		}
		finally
		{
			Files.deleteIfExists(config);
		}
	}

	private void schedule(Thread loop, String... lines) throws Exception
	{
		File file = new File("command.lst");
		Files.write(file.toPath(), Arrays.asList(lines));
		file.setLastModified(version += 1000);
		// The interrupt comes after the file and its timestamp are written, so the loop thread
		// wakes to the new list.
		loop.interrupt();
	}

	private static long cameraThreads()
	{
		// Counts live threads that have any IpCamera frame on their stack.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(IpCamera.class.getName()))).count();
	}

	@Test
	void scheduleKeepsCamerasInStepWithCommandList() throws Exception
	{
		RalroVia.server = new RalroVia();
		RalroVia server = RalroVia.server;
		// Two hours ahead, wrapped at 1440, keeps the window out of the present. For example, at
		// 23:00 (1380) the start is 60.
		int start = (minuteOfDay() + 120) % 1440;
		String window = " " + start + " " + (start + 1) + " ";
		String third = "ADD 127.0.0.3 1" + window + "8", changed = "ADD 127.0.0.2 2 " + start + " " + (start + 2) + " 9";
		Thread loop = new Thread(server::run);
		loop.setDaemon(true);
		loop.start();
		try
		{
			// The second line lacks an account and the DEL line names an unknown address, so only
			// .2 and .3 are expected to become cameras.
			schedule(loop, "ADD 127.0.0.2 1" + window + "7", "ADD 127.0.0.4 1" + window, "DEL 127.0.0.5 1" + window + "9", third);
			await(() -> server.IpCameraMap.containsKey("127.0.0.3"));
			assertEquals(Set.of("127.0.0.2", "127.0.0.3"), server.IpCameraMap.keySet());
			IpCamera first = server.IpCameraMap.get("127.0.0.2");
			IpCamera removed = server.IpCameraMap.get("127.0.0.3");
			assertEquals(Arrays.asList(1, start, start + 1, 7), Arrays.asList(first.time_record, first.start_time, first.stop_time, first.account));

			// The ADD line for .2 now has a new duration, stop time and account. assertSame then
			// shows the camera was updated rather than replaced.
			schedule(loop, changed, third);
			await(() -> first.account == 9);
			assertSame(first, server.IpCameraMap.get("127.0.0.2"));
			assertEquals(Arrays.asList(2, start, start + 2), Arrays.asList(first.time_record, first.start_time, first.stop_time));

			schedule(loop, changed);
			await(() -> !server.IpCameraMap.containsKey("127.0.0.3"));
			// With .3 dropped, only the camera thread for .2 should remain.
			await(() -> cameraThreads() == 1);

			schedule(loop, changed, third);
			await(() -> server.IpCameraMap.containsKey("127.0.0.3"));
			assertNotSame(removed, server.IpCameraMap.get("127.0.0.3"));
			await(() -> cameraThreads() == 2);
		}
		finally
		{
			server.IpCameraMap.values().forEach(IpCamera::terminate);
			Files.deleteIfExists(Path.of("command.lst"));
		}
	}
}
