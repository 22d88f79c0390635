/*
 * Decides whether a newer release is published by downloading a small text file and comparing its
 * version with the running one. isUpdateAvailable fetches over HTTPS and reads the first three
 * lines as version number, display name and download URI into an UpdateInformation. The two
 * version strings then go to isNewVersionAvailable, which compares them as major.minor numbers. A
 * plain HTTP reader with the same line format is also present. Nothing is kept between calls, and
 * each check opens a new connection.
 */
package com.daldalin.bitterfeld.jakpod.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class UpdateChecker
{
	private static final String			UPDATE_URL			= "http://www.updates.example/update/update.txt";
	private static final String			UPDATE_URL_SECURE	= "https://www.updates.example/update/update.txt";

	/**
	 * 
	 * @param currentVersion
	 * @return the update information if a new version was found,
	 *         otherwise <code>null</code>
	 */
	public UpdateInformation isUpdateAvailable(String currentVersion)
	{
		UpdateInformation updateInformation = null;
		String versionOnServer = null;
		
		// Only the HTTPS reader is consulted; when it returns null a fresh UpdateInformation
		// stands in, so the outcome then depends on that object's default version number.
		updateInformation = getSecureUpdateInformationFromServer();
		
		if(updateInformation == null)
			updateInformation = new UpdateInformation();

		// Get the version from the server
		versionOnServer = updateInformation.getVersionNumber();

		// A null server version yields null without any comparison, as does a server version that
		// is not newer.
		if (versionOnServer != null && isNewVersionAvailable(currentVersion, versionOnServer))
			return updateInformation;
		else
			return null;

	}
	
	private UpdateInformation getUpdateInformationFromServer()
	{
		UpdateInformation updateInformation = new UpdateInformation();
		URL updateURL = null;
		
		try
		{
			updateURL = new URL(UPDATE_URL);
		
			HttpURLConnection httpConnection = (HttpURLConnection) updateURL.openConnection();
				
			InputStreamReader inputStreamReader = new InputStreamReader(httpConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			
			// Read the version number and version display name
			updateInformation.setVersionNumber(bufferedReader.readLine());
			updateInformation.setVersionDisplayName(bufferedReader.readLine());
			
			try
			{
				updateInformation.setUpdateURI(new URI(bufferedReader.readLine()));
			}
			catch (URISyntaxException e)
			{
				System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			}
			return updateInformation;
		}
		catch (MalformedURLException e)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
		}
		catch (IOException e)
		{
			System.err.println("JakPod Info: " + "Something went wrong during update check!\n" + com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
		}
		
		return null;
	}
	
	private UpdateInformation getSecureUpdateInformationFromServer()
	{
		UpdateInformation updateInformation = new UpdateInformation();
		URL updateURL = null;
		
		try
		{
			// The jakpod.updateURL system property, when set, replaces the built-in HTTPS address;
			// the connection is cast to HttpsURLConnection, so the address is expected to use
			// https.
			updateURL = new URL(System.getProperty("jakpod.updateURL", UPDATE_URL_SECURE));
			
			HttpsURLConnection httpsConnection = (HttpsURLConnection) updateURL.openConnection();
			
			InputStreamReader inputStreamReader = new InputStreamReader(httpsConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			
			// Read the version number and version display name
			updateInformation.setVersionNumber(bufferedReader.readLine());
			updateInformation.setVersionDisplayName(bufferedReader.readLine());
			
			try
			{
				// An unparsable third line only logs its stack trace, and the version number and
				// display name already read are still returned.
				updateInformation.setUpdateURI(new URI(bufferedReader.readLine()));
			}
			catch (URISyntaxException e)
			{
				System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
			}
			return updateInformation;
		}
		catch (MalformedURLException e)
		{
			System.err.println(com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
		}
		catch (IOException e)
		{
			System.err.println("JakPod Info: " + "Something went wrong during secure update check!\n" + com.daldalin.bitterfeld.ipod.utils.Utils.getStackTrace(e));
		}
		
		// Reached only after a malformed URL or an I/O failure, which the caller treats as having
		// no information.
		return null;
	}

	private boolean isNewVersionAvailable(String currentVersion, String versionOnServer)
	{
		String currentMajorRelease = "0";
		String versionOnServerMajorRelease = "0";
		String currentMinorRelease = "0";
		String versionOnServerMinorRelease = "0";

		Matcher matcher;
		Pattern pattern;

		// Set the currentMajor and currentMinor release
		pattern = Pattern.compile("(\\d+)\\.(\\d+)");
		matcher = pattern.matcher(currentVersion);
		// matches() requires the whole string to be digits, a dot and digits, so values like 2.1b
		// or 3 keep the defaults 0 and 0.
		if (matcher.matches())
		{
			currentMajorRelease = matcher.group(1);
			currentMinorRelease = matcher.group(2);
		}

		pattern = Pattern.compile("(\\d+)\\.(\\d+)");
		matcher = pattern.matcher(versionOnServer);
		if (matcher.matches())
		{
			versionOnServerMajorRelease = matcher.group(1);
			versionOnServerMinorRelease = matcher.group(2);
		}

		// Normalize the minor releases, so we can compare 2.10 (currentVersion) to 2.5 over server
		while (versionOnServerMinorRelease.length() > currentMinorRelease.length())
			currentMinorRelease += '0';

		// Together with the loop above, this right-pads the shorter minor with zeros so minors
		// compare as decimal fractions: current 2.10 against server 2.5 turns 5 into 50, and 50 >
		// 10 reports the server as newer.
		while (currentMinorRelease.length() > versionOnServerMinorRelease.length())
			versionOnServerMinorRelease += '0';

		// The version over the server is higher as currentversion
		if (Integer.parseInt(versionOnServerMajorRelease) > Integer.parseInt(currentMajorRelease))
			return true;
		else if (Integer.parseInt(versionOnServerMajorRelease) == Integer.parseInt(currentMajorRelease))
		{
			// Minors matter only when majors are equal, so 2.5 against 2.50 pads to 50 and 50 and
			// gives false, while server 3.0 beats current 2.9 on the major alone.
			if (Integer.parseInt(versionOnServerMinorRelease) > Integer.parseInt(currentMinorRelease))
				return true;
			else
				return false;
		}
		
		// versionOnServerMajorRelease < currentMajorRelease
		return false;
	}
}
