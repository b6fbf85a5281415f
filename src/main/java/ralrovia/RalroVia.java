/*
 * Starts the recorder. The constructor creates the upload server, loads config.properties over the
 * built-in defaults and starts the upload thread. main then stores the instance in the static
 * server field, which the camera and upload classes read, and enters run. run polls command.lst
 * once a minute and re-reads it whenever its modification time changes, creating or updating one
 * camera per valid ADD line keyed by IP. It stops and drops every camera the file no longer lists.
 */
package ralrovia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RalroVia
{
  public HashMap<String,IpCamera> IpCameraMap = new HashMap<String,IpCamera>();
  public FtpUploadServer ftpUploadServer;
  static RalroVia server;  
  private boolean terminate = false;
  /**
   * Starts at -1 because lastModified returns 0 for a missing file, so the first pass always tries
   * to read. If the file is missing, the open fails and the value stays 0, so nothing is retried
   * until the file appears.
   */
  private long last_modified = -1;
  public String ftp_user = "admin";
  public String ftp_server = "127.0.0.1";
  public int ftp_port = 22;
  public String ftp_pass = "pas";
  public String ftp_dest_folder = "/tmpremote/";
  public String file_src_folder = "";
  
  RalroVia()
  {
	ftpUploadServer = new FtpUploadServer();
	readConfig();
	printConfig();
	ftpUploadServer.start();
  }  

  void readConfig() 
  {
	  Properties prop = new Properties();
	  InputStream input = null;

	  try {

		  input = new FileInputStream("config.properties");
		  
		  prop.load(input);
		  
		  // set the properties value
		  ftp_user = prop.getProperty("ftp_user", ftp_user);
		  ftp_server = prop.getProperty("ftp_server", ftp_server);
		  ftp_pass = prop.getProperty("ftp_pass", ftp_pass);
		  ftp_dest_folder = prop.getProperty("ftp_dest_folder", ftp_dest_folder);
		  file_src_folder = prop.getProperty("file_src_folder", file_src_folder);
		  
		  try
		  {
			  // A missing or non-numeric ftp_port throws here and is ignored, which keeps the
			  // default port 22.
			  ftp_port = Integer.parseInt( prop.getProperty("ftp_port"));
		  }
		  catch(Exception e) {}
			  
	  } catch (IOException ex) {
		  ex.printStackTrace();
	  } finally {
		  if (input != null) {
			  try {
				  input.close();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
		  }
	  }
  }  
  
  void run()
  {
    while(!terminate)
    {
		try
		{
			File file = new File("command.lst");
			long _last_modified = file.lastModified();
			if(this.last_modified!=_last_modified)
			{
				this.last_modified = _last_modified;
				System.out.println("execute " + _last_modified);
		
				BufferedReader br = null;						
				try 
				{
					br = new BufferedReader(new FileReader(file));
					
					//clear loaded flag
					for (Map.Entry<String, IpCamera> entry : IpCameraMap.entrySet())
					{   
						// Flags are cleared first so that only cameras named in this file are
						// marked as loaded again.
						entry.getValue().load_flag = false;
					} 
					String line = br.readLine();
					while ( line!=null) 
					{
						String command[] = line.split(" ");
						if(command.length>=6)
						{
							System.out.println("execute " + line);
							if(command[0].equals("ADD"))
							{
								try
								{
									String ip_addr = command[1];
									int time_record = Integer.parseInt(command[2]);
									int start_time = Integer.parseInt(command[3]);
									int stop_time = Integer.parseInt(command[4]);
									int account = Integer.parseInt(command[5]);
									// Cameras are keyed by IP alone, so a repeated IP updates the
									// existing camera rather than adding a second one.
									IpCamera _IpCamera = IpCameraMap.get(ip_addr);
									if(_IpCamera!=null)
									{
										_IpCamera.UpdateConnection(ip_addr, time_record, start_time, stop_time, account);
									}
									else
									{
										_IpCamera = new IpCamera(ip_addr, time_record, start_time, stop_time, account);
										IpCameraMap.put(ip_addr, _IpCamera);
									}
								}
								catch (NumberFormatException ex)
								{
									ex.printStackTrace();
								}
							}
						}
						line = br.readLine();
    			 	}
					System.out.println("execute done");
					for (Map.Entry<String, IpCamera> entry : IpCameraMap.entrySet())
					{   
						if(entry.getValue().load_flag==false)
						{
							entry.getValue().DeleteConnection();
						}
					}
					// Removal happens in a separate pass because removing map entries inside the
					// entrySet loop would throw ConcurrentModificationException.
					IpCameraMap.values().removeIf(camera -> camera.load_flag==false);
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				} 
				finally
				{
					if(br!=null)
					{
						try 
						{
							br.close();
						} 
						catch (IOException ex) 
						{
							ex.printStackTrace();
						} 
					}
				}
			}

			// Changes to command.lst are therefore picked up within about a minute.
			Thread.sleep(60000);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
  }
  
  public static void main(String[] args)
  {
	  server = new RalroVia();
	  server.run();
  }
  
  private void printConfig()
  {
	System.out.println("ftp_server="+this.ftp_server); 
	System.out.println("ftp_port="+this.ftp_port);
	System.out.println("ftp_user="+this.ftp_user);
	System.out.println("ftp_pass=****");
	System.out.println("ftp_dest_folder="+this.ftp_dest_folder);
	System.out.println("file_src_folder="+this.file_src_folder);
  }
  
}
