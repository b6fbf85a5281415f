/*
 * Checks that cameras record only during their time window. Stub camera processes on two loopback
 * addresses stand in for real devices. Four IpCamera instances get windows built around the
 * current minute: one plain and one midnight-spanning window contain now, and the other two do
 * not. The test waits for two clips, stops every camera, waits until no recording child process
 * remains, then checks the clip names and that neither clip is empty. execute.sh is copied into
 * the working directory first.
 */
package ralrovia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class IpCameraTest
{
	private static Process camera(String ip_address) throws Exception
	{
		// The script runs with inherited console output, and the caller owns the returned process
		// and must destroy it.
		Process stub = new ProcessBuilder("sh", System.getProperty("basedir") + "/stubs/camera.sh", ip_address).inheritIO().start();
		// The camera counts as ready once port 80 on its address accepts a TCP connection.
		RalroViaTest.await(() ->
		{
			try (Socket socket = new Socket(ip_address, 80))
			{
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		});
		return stub;
	}

	private static boolean recording()
	{
		// A recording is running while any direct child of this JVM has "execute.sh" in its
		// command line.
		return ProcessHandle.current().children().anyMatch(process -> process.info().commandLine().orElse("").contains("execute.sh"));
	}

	@Test
	void camerasRecordOnlyWithinTheirWindow() throws Exception
	{
		Files.copy(Path.of(System.getProperty("basedir"), "execute.sh"), Path.of("execute.sh"), StandardCopyOption.REPLACE_EXISTING);
		Path folder = Files.createTempDirectory("clips");
		List<Process> stubs = List.of(camera("127.0.0.2"), camera("127.0.0.3"));
		RalroVia.server = new RalroVia();
		RalroVia.server.ftp_server = "";
		RalroVia.server.file_src_folder = folder + "/";
		// [inside_start, inside_stop) holds now, [outside_start, outside_stop) does not; swapped, each spans midnight
		int now = RalroViaTest.minuteOfDay(), edge = now < 720 ? now + 60 : now - 60;
		int inside_start = now < 720 ? 0 : edge, inside_stop = now < 720 ? edge : 1440;
		int outside_start = now < 720 ? edge : 0, outside_stop = now < 720 ? 1440 : edge;
		List<IpCamera> cameras = List.of(new IpCamera("127.0.0.2", 2, inside_start, inside_stop, 7), new IpCamera("127.0.0.3", 2, outside_stop, outside_start, 8),
				new IpCamera("127.0.0.2", 2, outside_start, outside_stop, 9), new IpCamera("127.0.0.3", 2, inside_stop, inside_start, 10));
		try
		{
			RalroViaTest.await(() -> folder.toFile().list().length >= 2);
			cameras.forEach(IpCamera::terminate);
			RalroViaTest.await(() -> !recording());
			File[] clips = folder.toFile().listFiles();
			// Sorting by path puts the "7_" clip before the "8_" clip.
			Arrays.sort(clips);
			assertEquals(2, clips.length);
			// The expected name is account, IP with dots replaced by underscores, fourteen digits,
			// then ".mp4".
			assertTrue(clips[0].getName().matches("7_127_0_0_2_\\d{14}\\.mp4"), clips[0].getName());
			assertTrue(clips[1].getName().matches("8_127_0_0_3_\\d{14}\\.mp4"), clips[1].getName());
			assertTrue(clips[0].length() > 0 && clips[1].length() > 0);
		}
		finally
		{
			cameras.forEach(IpCamera::terminate);
			for (Process stub : stubs)
			{
				// Children of the stub script are destroyed before the script itself.
				stub.descendants().forEach(ProcessHandle::destroy);
				stub.destroy();
			}
			Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
