package com.daldalin.bitterfeld.ipod;

import java.io.File;

/**
 * Stand-in for the iPod library's device: an iPod is a folder holding iPod_Control/, with the
 * stand-in's own plain text database under iPod_Control/iTunes/. The local library is an IPod
 * whose tracks' locations are absolute paths. The real device and library can't be had here.
 */
public class IPod
{
	private static final String CONTROL_FOLDER = "iPod_Control";

	private final String iPodRoot;
	private final boolean local;
	private final ITunesDBManager iTunesDBManager;
	private final ArtworkDBManager artworkDBManager = new ArtworkDBManager(this);

	/**
	 * Loads the database of the folder; a folder without one is an empty iPod.
	 * 
	 * @param iPodRoot the folder holding iPod_Control
	 * @param local true for the local library
	 */
	public IPod(String iPodRoot, boolean local)
	{
		this.iPodRoot = iPodRoot;
		this.local = local;
		this.iTunesDBManager = new ITunesDBManager(this);
	}

	/**
	 * @return the folder holding iPod_Control
	 */
	public String getIPodRoot()
	{
		return iPodRoot;
	}

	/**
	 * @return true for the local library
	 */
	public boolean isLocal()
	{
		return local;
	}

	/**
	 * @return the manager that writes and maintains the database; the same as the iTunesDB
	 *         manager in this stand-in
	 */
	public ITunesDBManager getIPodManager()
	{
		return iTunesDBManager;
	}

	/**
	 * @return the manager of the tracks and playlists
	 */
	public ITunesDBManager getITunesDBManager()
	{
		return iTunesDBManager;
	}

	/**
	 * @return true when iPod_Control/Artwork exists
	 */
	public boolean supportsArtwork()
	{
		return new File(controlFolder(), "Artwork").isDirectory();
	}

	/**
	 * @return false: the stand-in knows one artwork layout only
	 */
	public boolean isArtworkDBV2Supported()
	{
		return false;
	}

	/**
	 * @return false: the stand-in knows one artwork layout only
	 */
	public boolean isArtworkDBV3Supported()
	{
		return false;
	}

	/**
	 * @return the artwork manager
	 */
	public ArtworkDBManager getArtworkDBManager()
	{
		return artworkDBManager;
	}

	/**
	 * @return the artwork manager
	 */
	public ArtworkDBManager getArtworkDBV2Manager()
	{
		return artworkDBManager;
	}

	/**
	 * @return the artwork manager
	 */
	public ArtworkDBManager getArtworkDBV3Manager()
	{
		return artworkDBManager;
	}

	/**
	 * @return the device information read from iPod_Control/Device/SysInfo
	 */
	public IPodSysInfo getIPodSysInfo()
	{
		return new IPodSysInfo(new File(getDeviceFolderName(), "SysInfo"));
	}

	/**
	 * @return the path of iPod_Control/iTunes
	 */
	public String getITunesDBFolderName()
	{
		return new File(controlFolder(), "iTunes").getPath();
	}

	/**
	 * @return the path of the database file
	 */
	public String getITunesDBFileName()
	{
		return new File(getITunesDBFolderName(), "iTunesDB.txt").getPath();
	}

	/**
	 * @return the path of iPod_Control/Device
	 */
	public String getDeviceFolderName()
	{
		return new File(controlFolder(), "Device").getPath();
	}

	File controlFolder()
	{
		return new File(iPodRoot, CONTROL_FOLDER);
	}

	@Override
	public String toString()
	{
		return local ? "Local library" : new File(iPodRoot).getName();
	}
}
