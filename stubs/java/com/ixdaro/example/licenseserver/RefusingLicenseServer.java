// Stand-in for the licence server (not served): it listens on 127.0.0.1 and always refuses the usage.
package com.ixdaro.example.licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A licence server that answers every usage notification with its refusal. */
public final class RefusingLicenseServer implements AutoCloseable {

	/** The text of the refusal. */
	public static final String REFUSAL = "License refused by the license server.";

	private final HttpServer server;

	/** Starts the server on a free port of 127.0.0.1. */
	public RefusingLicenseServer() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			final byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
	}

	/** The URL to notify. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/licensing";
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
