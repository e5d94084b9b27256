/*
 * Before each test the rule makes the web and pics folders, starts ImageServer on web, points the
 * HTTP proxy at it and stores pics as picPath. After the test it stops the server.
 */
package net.beldavel.mamedb;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import stubs.ImageServer;

/**
 * A picture cache folder set as the picPath setting, and the stand-in picture server serving the
 * folder web, reached through the JVM's HTTP proxy settings.
 */
public class Pictures extends TemporaryFolder {
	HttpServer server;
	File web;
	File pics;

	@Override
	protected void before() throws Throwable {
		super.before();
		web = newFolder("web");
		pics = newFolder("pics");
		// The port is read back from the running server rather than fixed, and set as the proxy
		// port so plain HTTP requests reach it.
		server = ImageServer.start(web, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("picPath", pics.getPath() + "/").commit();
	}

	@Override
	protected void after() {
		server.stop(0);
		super.after();
	}
}
