/*
 * These are the command names sent in TransferData.cmd; Process switches on these exact strings.
 */
package df.share;

enum ShareCmd
{
	getData("getData"),
	saveData("saveData"),
	getAndLockData("getAndLockData"),
	executeCommand("executeCommand"),
	unlockData("unlockData");
	
	public String cmdString;
	private ShareCmd(String cmd)
	{
		cmdString = cmd;
	}
}
