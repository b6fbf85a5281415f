package ralrovia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Runs a recording loop for one camera on its own thread, which the constructor starts. While the
 * current time is inside the camera's daily window, each pass runs execute.sh with the IP,
 * time_record and a target path in file_src_folder. The file name is built from the account, the
 * IP and the start time. On exit code 0 the file is queued on the shared upload server, with the
 * account number as its folder. RalroVia uses load_flag to find which cameras the latest command
 * file still lists and stops the rest through DeleteConnection.
 */
class IpCamera implements Runnable
{
		private Thread th=null;
		private volatile boolean terminated = false;
		/**
		 * RalroVia clears this before each read of the command file and UpdateConnection sets it
		 * again, so a camera that is still false afterwards gets deleted.
		 */
		boolean load_flag = true;
		String ip_address;
		int time_record;
		int start_time;
		int stop_time;
		int account;
		private boolean update_flag = false;
		private String ip_address_str;
		public long last = 0;
		
		public IpCamera(String _ip_address,int _time_record,int _start_time,int _stop_time,int _account)
		{
			ip_address = _ip_address;
			time_record = _time_record;
			start_time = _start_time;
			stop_time = _stop_time;
			update_flag = true;
			account = _account;
			ip_address_str = account + "_" + ip_address.replace(".", "_"); 
			System.out.println("IpCamera start " + ip_address + " " + time_record + " " + start_time + " " + stop_time);
			th = new Thread(this);
			start();
		}

		void DeleteConnection()
		{
			System.out.println("IpCamera delte " + ip_address + " " + time_record + " " + start_time + " " + stop_time);
			update_flag = true;
			// The thread is not interrupted, so it stops only after its current recording or sleep
			// ends.
			terminated = true;
		}
		void UpdateConnection(String _ip_address,int _time_record,int _start_time,int _stop_time,int _account)
		{
			load_flag = true;
			if(ip_address!=_ip_address||time_record!=_time_record||start_time!=_start_time||stop_time!=_stop_time)
			{
				ip_address = _ip_address;
				time_record = _time_record;
				start_time = _start_time;
				stop_time = _stop_time;
				update_flag = true;
				account = _account;
				ip_address_str = account + "_" + ip_address.replace(".", "_"); 
				System.out.println("IpCamera update " + ip_address + " " + time_record + " " + start_time + " " + stop_time);
			}
		}
	    void start()
	    {
	    	th.start();
	    }
	    public void terminate()
	    {
	    	terminated = true;
	    }
		@Override
		public void run()
		{
			while(!terminated)
			{
				try
				{
					update_flag = false;
					
					if(check_time())
					{
						long cur = System.currentTimeMillis();
						// If the previous start was less than five seconds ago, for example
						// because the script exited at once, the loop waits ten seconds to limit
						// how often exec runs.
						if(cur - last < 5 * 1000)
						{
							System.out.println("IpCamera hold " + ip_address + " " + time_record + " " + start_time + " " + stop_time);
							Thread.sleep(10 * 1000);
						}
						last = cur;
						SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
						String file_name = ip_address_str + "_" +fmt.format(last)+ ".mp4";
						// Runtime.exec splits this string on whitespace, so none of its parts may
						// contain spaces.
						String execute_str = "sh ./execute.sh " + ip_address + " " + time_record + " " + RalroVia.server.file_src_folder + file_name;
						System.out.println("IpCamera run " + ip_address + " " + time_record + " " + start_time + " " + stop_time + " " + execute_str);
						Process p = Runtime.getRuntime().exec(execute_str);
						// waitFor blocks until the script exits, and only a zero exit code queues
						// the file for upload.
						if(p.waitFor()==0)
							RalroVia.server.ftpUploadServer.add(Integer.toString(account),file_name);
						BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line = "";			
						while ((line = reader.readLine())!= null) 
						{
							System.out.println(line);
						}
					}
					else
					{
						Thread.sleep(time_record*1000);
						System.out.println("IpCamera sleep " + ip_address + " " + time_record + " " + start_time + " " + stop_time);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		private void updateExecute()
		{
			
		}
		// times are minutes since midnight; a start after the stop means the window spans midnight
		private boolean check_time()
		{
			Calendar rightNow = Calendar.getInstance();
			int hour = rightNow.get(Calendar.HOUR_OF_DAY);
			int minute = rightNow.get(Calendar.MINUTE);
			int hour_minute = hour * 60 + minute;
			if(start_time<stop_time)
			{
				if(hour_minute>=start_time&&hour_minute<stop_time)
					return true;
			}
			else
			{
				// A window that spans midnight, such as start 1320 and stop 360, includes 1410
				// (23:30) but not 720 (12:00). Equal start and stop values also land in this
				// branch, and then every minute matches.
				if(hour_minute>=start_time||hour_minute<stop_time)
					return true;
			}
			return false;
		}
	}
