package com.daldalin.bitterfeld.jakpod.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

/**
 * FileUtils contain a few static helper methods with
 * File operations to help with the processing of
 * music and/or lyrics files
 * 
 */
public class FileUtils
{
	/**
	 * Copies an existing sourceFile into the targetFile
	 * 
	 * @param sourceFile
	 * @param targetFile
	 * @param buffer
	 *            can be given a byte buffer to be reused. If it's null
	 *            a new one will be allocated.
	 * @return <code>true</code>if the file has been successfully
	 *         copied, otherwise it returns <code>false</code>
	 */
	public static boolean copyFile(File sourceFile, File targetFile, byte[] buffer)
	{
		// create a new buffer if needed (only a performance
		// issue)
		if (buffer == null || buffer.length < 1)
			buffer = new byte[1024];

		FileInputStream in = null;
		FileOutputStream out = null;

		// Both failure kinds are logged and return false. FileNotFoundException has to be caught
		// before IOException, its superclass, or its handler would be unreachable.
		try
		{
			in = new FileInputStream(sourceFile);
			// Creates the target file or truncates an existing one.
			out = new FileOutputStream(targetFile);

			int readingResult = 0;
			// The loop ends only when read returns -1. A zero-length buffer would make read return
			// 0 every time, which is why such a buffer is replaced above.
			while ((readingResult = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, readingResult);
			}

			// The finally block still runs, so both streams are closed before true is returned.
			return true;

		}
		catch (FileNotFoundException e)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			System.err.println("File: " + sourceFile.getPath() + "could not be copied to: " + targetFile.getPath());
			return false;
		}
		catch (IOException e)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			System.err.println("File: " + sourceFile.getPath() + "could not be copied to: " + targetFile.getPath());
			return false;
		}
		finally
		{
			// Errors while closing are ignored and do not change the result.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.flush();
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Saves a given image to the given File as a JPEG file.
	 * 
	 * @param file
	 * @param image
	 * @return <code>true</code> if the image has been saved to
	 *         the file otherwise it returns <code>false</code>
	 */
	public static boolean saveImageAsJPEGToFile(File file, BufferedImage image)
	{
		try
		{
			// An IOException is logged and reported as false.
			ImageIO.write(image, "jpg", file);
			return true;
		}
		catch (IOException ioex)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(ioex));
			return false;
		}
	}

	/**
	 * Recursively looks through the provided path and returns
	 * a list of files with the specified fileExtension(s).
	 * 
	 * @param fileList
	 *            list to which the files will be added
	 * @param path
	 *            search path
	 * @param fileExtensions
	 *            a list of the extensions of all files in the path
	 *            that should be added to the fileList, specify
	 *            <code>null</code> to return all files
	 * @param fileFilter
	 *            only accept files that match this file filter
	 */
	public static void getFilesRecursive(ArrayList<File> fileList, File path, String[] fileExtensions,
			JakPodFileFilter fileFilter)
	{
		File[] files;
		// listFiles returns null when path is not a directory or cannot be read, so such a path
		// adds nothing.
		files = path.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Anything that is not a regular file is searched as a directory. fileFilter is
				// applied only to files.
				if (file.isFile())
				{
					if (fileFilter == null || fileFilter.accept(file))
					{
						if (fileExtensions != null)
						{
							// only add files if one
							// of the extensions
							// matches
							for (String extension : fileExtensions)
							{
								// Case-insensitive comparison with the text after the last dot, so
								// "a.MP3" matches "mp3". A file is added once per matching entry,
								// so a repeated extension adds it twice.
								if (getFileExtension(file.getName()).equalsIgnoreCase(extension))
									fileList.add(file);
							}
						}
						else
						{
							// no extension to match
							// --> accept all files
							fileList.add(file);
						}
					}
				}
				else
				{
					// it's a directory need to dig
					// down further
					getFilesRecursive(fileList, file, fileExtensions, fileFilter);
				}
			}
		}
	}

	/**
	 * Derives the fileExtension of the given fileName and
	 * returns it
	 * 
	 * @param fileName
	 * @return the fileExtension (empty string if there is none)
	 */
	public static String getFileExtension(String fileName)
	{
		// For example, "song.mp3" gives "mp3", "a.tar.gz" gives "gz", and both "name." and
		// "README" give "". A null fileName throws.
		if (fileName.lastIndexOf(".") == -1)
			// there is no extension
			return "";
		else
			return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}

	/**
	 * Assuming a path and file name of the format:
	 * TDrive_Name\iPod_Control\Music\Fxx\file_name.mp3 (TDrive_Name can be
	 * either the drive letter (W:) or the full path if the iPod is mounted as
	 * a filesystem) this method removes the destination drive letter or
	 * destination mountpoint from the path (i.e. one of the two first parts)
	 * of the String
	 * 
	 * @param TDriveName
	 *            the drive letter (W:) or full path if the iPod is mounted
	 *            as a filesystem
	 * @return String that contains the path without the drive letter
	 */
	public static String getPathNameWithoutMountpointOrDriveLetter(String fileName, String TDriveName)
	{
		// check if the iPod TDrive is a drive letter
		if (fileName.matches("^[A-Za-z]:\\\\.*"))
		{
			// The test is on fileName, not TDriveName. This form keeps the separator:
			// "W:\iPod_Control\Music\F00\a.mp3" with "W:" gives "\iPod_Control\Music\F00\a.mp3".
			fileName = fileName.substring(TDriveName.length(), fileName.length());
		}
		// otherwise assume it's a mounted iPod
		else
		{
			// This form also drops the separator after the mount point:
			// "/media/ipod/iPod_Control/a.mp3" with "/media/ipod" gives "iPod_Control/a.mp3".
			// fileName must start with TDriveName; a shorter one throws
			// StringIndexOutOfBoundsException.
			fileName = fileName.substring(TDriveName.length() + 1, fileName.length());
		}

		return fileName;
	}

	/**
	 * Deletes all files recursively from the designated start directory
	 * 
	 * @param startLocation
	 *            the folder to start from
	 */
	public static void deleteFilesRecursive(File startLocation)
	{
		// Contents are removed first because File.delete cannot remove a non-empty directory. The
		// results of delete are ignored. If startLocation is a file, listFiles gives null and only
		// that file is deleted.
		File[] files = startLocation.listFiles();
		if (files != null)
		{
			for (File currentFile : files)
			{
				if (currentFile.isDirectory())
				{
					deleteFilesRecursive(currentFile);
				}
				else
				{
					currentFile.delete();
				}
			}
		}
		startLocation.delete();
	}

	/**
	 * Recursively looks through the provided path and returns
	 * a list of files and directories with the specified fileExtension(s).
	 * 
	 * @param fileList
	 *            list to which the files will be added
	 * @param path
	 *            search path
	 * @param fileExtensions
	 *            a list of the extensions of all files in the path
	 *            that should be added to the fileList, specify
	 *            <code>null</code> to return all files
	 * @param fileFilter
	 *            only accept files that match this file filter
	 */
	public static void getFilesAndDirectoriesRecursive(ArrayList<File> fileList, File path, String[] fileExtensions,
			JakPodFileFilter fileFilter)
	{
		File[] files;
		files = path.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile())
				{
					if (fileFilter == null || fileFilter.accept(file))
					{
						if (fileExtensions != null)
						{
							// only add files if one
							// of the extensions
							// matches
							for (String extension : fileExtensions)
							{
								// Unlike getFilesRecursive, this is a suffix test on the
								// lowercased name. Extensions must therefore be given in
								// lowercase, and "mp3" also matches "foomp3". Repeated entries add
								// the file twice.
								if (file.getName().toLowerCase().endsWith(extension))
									fileList.add(file);
							}
						}
						else
						{
							// no extension to match
							// --> accept all files
							fileList.add(file);
						}
					}
				}
				else
				{
					// first add it to the list
					if (fileFilter != null)
					{
						// Each directory is added before its contents. A directory the filter
						// rejects is left out of the list but is still searched.
						if (fileFilter.accept(file))
							fileList.add(file);
					}
					else
						fileList.add(file);
					// then it's a directory need to dig
					// down further
					getFilesAndDirectoriesRecursive(fileList, file, fileExtensions, fileFilter);
				}
			}
		}
	}
	
	/**
	 * Replaces every '~' in path with the user.home property, not only a leading one. For example,
	 * "~/Music" becomes "<user.home>/Music". A null path is returned unchanged.
	 */
	public static String replaceTildeWithUserHome(String path)
	{
		if (path != null)
		{
			if (path.indexOf('~') != -1)
			{
				String userHome = System.getProperty("user.home");
				// we need to replace possible \ and $ as these are special chars
				// in the replaceAll method
				userHome = Matcher.quoteReplacement(userHome); 
				// do the replace match with the "quoted" homefolder name
				path = path.replaceAll("~", userHome);
			}
		}
		
		return path;
	}
}
