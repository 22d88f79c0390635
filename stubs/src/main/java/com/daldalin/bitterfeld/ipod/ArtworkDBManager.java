package com.daldalin.bitterfeld.ipod;

import com.daldalin.bitterfeld.ipod.itunesdbdata.Track;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the iPod library's artwork database managers: a track's image is the file
 * iPod_Control/Artwork/&lt;mhiiLink&gt;.png or .jpg. The real library can't be had here.
 */
public class ArtworkDBManager
{
	private final IPod iPod;

	ArtworkDBManager(IPod iPod)
	{
		this.iPod = iPod;
	}

	/**
	 * @param track the track
	 * @return the track's image, or null when it has no link or no image
	 */
	public BufferedImage getBiggestImageForTrack(Track track)
	{
		for (String extension : new String[] { ".png", ".jpg" })
		{
			File image = new File(new File(iPod.controlFolder(), "Artwork"), track.getMhiiLink() + extension);
			if (track.getMhiiLink() != 0 && image.isFile())
			{
				try
				{
					return ImageIO.read(image);
				}
				catch (IOException e)
				{
					return null;
				}
			}
		}
		return null;
	}
}
