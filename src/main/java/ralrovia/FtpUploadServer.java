/*
 * Runs one background thread that takes upload jobs from a blocking queue in arrival order and
 * copies each file over SFTP to the destination folder set on RalroVia.server, under the job's
 * subfolder. Producers call add from any thread, and the worker waits on take until a job arrives.
 * A local file is deleted only after its put succeeds, so a failed upload leaves the file in
 * place. start must be called once to launch the worker.
 */
package ralrovia;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public class FtpUploadServer implements Runnable
{
	private Thread th=null;
	private boolean terminated = false;
	public LinkedBlockingQueue<FtpUploadJob> uploadFileList = new LinkedBlockingQueue<FtpUploadJob>();
	public void add(String folder, String file_name)
	{
		FtpUploadJob fjb = new FtpUploadJob();
		fjb.FileName = file_name;
		fjb.folder = folder;
		uploadFileList.add(fjb);
	}
    void start()
    {
    	th = new Thread(this);
    	th.start();
    }
    public void terminate()
    {
    	terminated = true;
    }
	@Override
	public void run()
	{
		System.out.println("FTP started");
		while(!terminated)
		{
			try
			{
				System.out.println("FTP wait");
				// take blocks until a job is queued, so the loop waits without polling.
				FtpUploadJob fjb = uploadFileList.take();
				if(fjb!=null)
				{
					System.out.println("upload FTP " + fjb.FileName);
					uploadFile(fjb);
				}
			} catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private void uploadFile(FtpUploadJob fjb)
	{
		// An empty server name turns uploading off: the job is dropped and its local file is kept.
		if(RalroVia.server.ftp_server.length()==0)
			return;
		JSch jsch = new JSch();
        Session session = null;
        try 
        {
        	
            // StrictHostKeyChecking is set to yes, so the connection only succeeds if the server's
            // key is already in this known_hosts file.
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
            session = jsch.getSession(RalroVia.server.ftp_user, RalroVia.server.ftp_server,RalroVia.server.ftp_port);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setPassword(RalroVia.server.ftp_pass);
            session.connect();
            
            Channel channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftpChannel = (ChannelSftp) channel;
            try
            {
            	// Errors here, such as the subfolder already existing, are ignored so that the put
            	// below still runs.
            	sftpChannel.mkdir(RalroVia.server.ftp_dest_folder + "/" + fjb.folder);
            	
            }catch (Exception e) {}
            
            // The local path is a plain concatenation, so file_src_folder must end with a
            // separator or be empty.
            sftpChannel.put(RalroVia.server.file_src_folder +fjb.FileName, RalroVia.server.ftp_dest_folder + "/" + fjb.folder + "/" + fjb.FileName);
            sftpChannel.exit();
            session.disconnect();
            System.out.println("upload FTP " + fjb.FileName + " done");
            deleteFile(RalroVia.server.file_src_folder + fjb.FileName);
            
        } 
        catch (SftpException e) 
        {
            e.printStackTrace();
        } 
        catch (JSchException e)
        {
            e.printStackTrace();
        }
        finally
        {
        	if(session!=null)
        		session.disconnect();
        }
	}
	
	private void deleteFile(String filename)
	{
		File file = new File(filename);
		if(file.delete())
		{
			System.out.println("File deleted successfully");
	    }
		else
		{
			System.out.println("Failed to delete the file");
	    }
	}
 }
