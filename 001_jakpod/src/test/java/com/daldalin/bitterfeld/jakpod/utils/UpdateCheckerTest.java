/*
 * Tests UpdateChecker against a local HTTPS update server. Before all tests, the server writes its
 * key store and HttpsURLConnection is made to trust it. Each check then starts a server on a free
 * port with the given version, points the jakpod.updateURL property at it and stops it afterwards.
 */
package com.daldalin.bitterfeld.jakpod.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.daldalin.bitterfeld.updateserver.UpdateServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The update check against the update server stand-in on localhost.
 */
class UpdateCheckerTest
{
	@TempDir
	static Path folder;

	static File keyStore;

	@BeforeAll
	static void trustTheServer() throws Exception
	{
		keyStore = folder.resolve("update.p12").toFile();
		// Started and stopped at once so that its key store file exists; port 0 lets the system
		// choose a free port.
		UpdateServer.start(keyStore, 0).stop(0);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			store.load(in, UpdateServer.KEY_STORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trust.getTrustManagers(), null);
		// Replaces the JVM-wide default factory, so later HttpsURLConnections in the run trust
		// this key store.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}

	static UpdateInformation check(String currentVersion, String versionOnServer) throws Exception
	{
		HttpsServer server = UpdateServer.start(keyStore, 0, versionOnServer, "JakPod " + versionOnServer,
				"https://localhost/jakpod");
		// Set on every check, since each server gets its own port.
		System.setProperty("jakpod.updateURL", "https://localhost:" + server.getAddress().getPort() + "/update.txt");
		try
		{
			return new UpdateChecker().isUpdateAvailable(currentVersion);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void reportsANewerVersionFromTheUpdateServerAndNothingWhenItIsDown() throws Exception
	{
		UpdateInformation updateInformation = check("1.0", "2.0");
		assertEquals("JakPod 2.0", updateInformation.getVersionDisplayName());
		assertEquals(URI.create("https://localhost/jakpod"), updateInformation.getUpdateURI());
		// the server of the last check is stopped now
		assertNull(new UpdateChecker().isUpdateAvailable("1.0"));
	}

	@ParameterizedTest
	@CsvSource({ "2.0, 1.5, false", "1.0, 1.1, true", "1.1, 1.1, false", "2.10, 2.5, true", "1.0, 1.2b, false" })
	void comparesMajorThenMinorAsDecimalFractions(String current, String onServer, boolean newer) throws Exception
	{
		assertEquals(newer, check(current, onServer) != null);
	}
}
