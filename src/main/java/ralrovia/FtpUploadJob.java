/*
 * Holds one pending upload: a remote subfolder name and a local file name.
 */
package ralrovia;

class FtpUploadJob
{	 
	 String folder;
	 String FileName;
}
