package com.daldalin.bitterfeld.ipod.itunesdbdata;

/**
 * Stand-in for the iPod library's track: the fields of one track of an iPod's database. The real
 * library can't be had here.
 */
public class Track
{
	private long dbid;
	private String trackLocation;
	private String trackTitle;
	private String trackArtist;
	private String trackAlbum;
	private String trackGenre;
	private String trackComposer;
	private int trackNumber;
	private int year;
	private int trackLength;
	private long trackSize;
	private int mhiiLink;

	/**
	 * @return the track's database id
	 */
	public long getDBID()
	{
		return dbid;
	}

	/**
	 * @param dbid the track's database id
	 */
	public void setDBID(long dbid)
	{
		this.dbid = dbid;
	}

	/**
	 * @return the location: on an iPod like ":iPod_Control:Music:F00:NAME.mp3", in the local
	 *         library an absolute path
	 */
	public String getTrackLocation()
	{
		return trackLocation;
	}

	/**
	 * @param trackLocation the location
	 */
	public void setTrackLocation(String trackLocation)
	{
		this.trackLocation = trackLocation;
	}

	/**
	 * @return the title
	 */
	public String getTrackTitle()
	{
		return trackTitle;
	}

	/**
	 * @param trackTitle the title
	 */
	public void setTrackTitle(String trackTitle)
	{
		this.trackTitle = trackTitle;
	}

	/**
	 * @return the artist
	 */
	public String getTrackArtist()
	{
		return trackArtist;
	}

	/**
	 * @param trackArtist the artist
	 */
	public void setTrackArtist(String trackArtist)
	{
		this.trackArtist = trackArtist;
	}

	/**
	 * @return the album
	 */
	public String getTrackAlbum()
	{
		return trackAlbum;
	}

	/**
	 * @param trackAlbum the album
	 */
	public void setTrackAlbum(String trackAlbum)
	{
		this.trackAlbum = trackAlbum;
	}

	/**
	 * @return the genre
	 */
	public String getTrackGenre()
	{
		return trackGenre;
	}

	/**
	 * @param trackGenre the genre
	 */
	public void setTrackGenre(String trackGenre)
	{
		this.trackGenre = trackGenre;
	}

	/**
	 * @return the composer
	 */
	public String getTrackComposer()
	{
		return trackComposer;
	}

	/**
	 * @param trackComposer the composer
	 */
	public void setTrackComposer(String trackComposer)
	{
		this.trackComposer = trackComposer;
	}

	/**
	 * @return the track number
	 */
	public int getTrackNumber()
	{
		return trackNumber;
	}

	/**
	 * @param trackNumber the track number
	 */
	public void setTrackNumber(int trackNumber)
	{
		this.trackNumber = trackNumber;
	}

	/**
	 * @return the year, 0 when unknown
	 */
	public int getYear()
	{
		return year;
	}

	/**
	 * @param year the year
	 */
	public void setYear(int year)
	{
		this.year = year;
	}

	/**
	 * @return the length in milliseconds
	 */
	public int getTrackLength()
	{
		return trackLength;
	}

	/**
	 * @param trackLength the length in milliseconds
	 */
	public void setTrackLength(int trackLength)
	{
		this.trackLength = trackLength;
	}

	/**
	 * @return the file size in bytes
	 */
	public long getTrackSize()
	{
		return trackSize;
	}

	/**
	 * @param trackSize the file size in bytes
	 */
	public void setTrackSize(long trackSize)
	{
		this.trackSize = trackSize;
	}

	/**
	 * @return the link to the track's artwork, 0 for none
	 */
	public int getMhiiLink()
	{
		return mhiiLink;
	}

	/**
	 * @param mhiiLink the link to the track's artwork, 0 for none
	 */
	public void setMhiiLink(int mhiiLink)
	{
		this.mhiiLink = mhiiLink;
	}

	@Override
	public String toString()
	{
		return trackTitle;
	}
}
