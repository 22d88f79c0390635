package com.daldalin.bitterfeld.updateserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for JakPod's update server, which can't be had here: serves over HTTPS on localhost, at
 * every path, the three lines the update check reads (version number, display name, update URI).
 * Its certificate is a self-signed one for localhost, made with the JDK's keytool into a PKCS12
 * key store when the store does not exist yet; the same store serves clients as trust store.
 */
public class UpdateServer
{
	/** The password of the key store. */
	public static final String	KEY_STORE_PASSWORD	= "changeit";

	/**
	 * Starts the server.
	 * 
	 * @param args
	 *            key store file, port, version number, display name, update URI
	 * @throws Exception
	 *             if the server cannot start
	 */
	public static void main(String[] args) throws Exception
	{
		HttpsServer server = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4]);
		System.out.println("Update server stand-in at https://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the server on localhost.
	 * 
	 * @param keyStore
	 *            the key store, made when missing
	 * @param port
	 *            the port, 0 for any free one
	 * @param lines
	 *            the lines served
	 * @return the running server
	 * @throws IOException
	 *             if the key store cannot be made or read, or the port not bound
	 * @throws GeneralSecurityException
	 *             if the key store is unusable
	 * @throws InterruptedException
	 *             if waiting for keytool is interrupted
	 */
	public static HttpsServer start(File keyStore, int port, String... lines) throws IOException,
			GeneralSecurityException, InterruptedException
	{
		if (!keyStore.exists())
		{
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass",
					KEY_STORE_PASSWORD).inheritIO().start().waitFor();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			store.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(store, KEY_STORE_PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

		byte[] body = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
