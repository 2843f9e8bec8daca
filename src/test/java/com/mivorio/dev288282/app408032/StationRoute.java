/*
 * Sends this JVM's HTTP requests for localhost:8000 to a proxy on a chosen local port by replacing
 * the default ProxySelector. install and remove must be paired, because remove restores whichever
 * selector was the default when the route was built.
 */
package com.mivorio.dev288282.app408032;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The station arrays name their playlist files at http://localhost:8000/ (res/values/stations.xml).
 * Tests leave those addresses as they are and, while a route is installed, send this JVM's HTTP
 * requests for localhost:8000 through a proxy at another local port: the stub server, started on a
 * free port, then answers them by path. Other addresses go direct. So tests never need port 8000.
 */
final class StationRoute extends ProxySelector {

	private static final String STATION_HOST = "localhost";
	private static final int STATION_PORT = 8000;

	private final ProxySelector previous;
	private final Proxy proxy;

	private StationRoute(int port) {
		// remove restores this value, so removing nested routes out of order would put back a
		// route that was already removed.
		previous = ProxySelector.getDefault();
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(STATION_HOST, port));
	}

	/** Sends requests for the stations' server to this local port until {@link #remove()}. */
	static StationRoute install(int port) {
		StationRoute route = new StationRoute(port);
		ProxySelector.setDefault(route);
		return route;
	}

	void remove() {
		ProxySelector.setDefault(previous);
	}

	@Override
	public List<Proxy> select(URI uri) {
		if (STATION_HOST.equals(uri.getHost()) && uri.getPort() == STATION_PORT) {
			return Collections.singletonList(proxy);
		}
		return Collections.singletonList(Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException e) {
	}
}
