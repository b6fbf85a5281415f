package ralrovia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class RalroViaTest
{
	static void await(BooleanSupplier done) throws InterruptedException
	{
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
}
