package com.daldalin.bitterfeld.jakpod.utils;

import java.net.URI;

/**
 * What the update address publishes: the version number, its display name and where the update
 * is found.
 */
public class UpdateInformation
{
	private String	versionNumber;
	private String	versionDisplayName;
	private URI		updateURI;

	/**
	 * @return the version number, e.g. "2.5"
	 */
	public String getVersionNumber()
	{
		return versionNumber;
	}

	/**
	 * @param versionNumber
	 *            the version number
	 */
	public void setVersionNumber(String versionNumber)
	{
		this.versionNumber = versionNumber;
	}

	/**
	 * @return the version's display name
	 */
	public String getVersionDisplayName()
	{
		return versionDisplayName;
	}

	/**
	 * @param versionDisplayName
	 *            the version's display name
	 */
	public void setVersionDisplayName(String versionDisplayName)
	{
		this.versionDisplayName = versionDisplayName;
	}

	/**
	 * @return where the update is found
	 */
	public URI getUpdateURI()
	{
		return updateURI;
	}

	/**
	 * @param updateURI
	 *            where the update is found
	 */
	public void setUpdateURI(URI updateURI)
	{
		this.updateURI = updateURI;
	}
}
