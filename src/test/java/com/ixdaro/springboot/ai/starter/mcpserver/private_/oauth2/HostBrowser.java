package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

/** A browser on the example host, as the tests use it: it keeps its cookies and follows no redirect itself. */
public final class HostBrowser {

	private final String base;
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NEVER).build();

	public HostBrowser(final int port) {
		base = "http://127.0.0.1:" + port;
	}

	public String base() {
		return base;
	}

	/** GET of a path of the host, or of an absolute URL; headers as name, value pairs. */
	public HttpResponse<String> get(final String pathOrUrl, final String... headers) throws IOException, InterruptedException {
		return send(request(pathOrUrl, headers).GET());
	}

	public HttpResponse<String> post(final String path, final String contentType, final String body, final String... headers)
			throws IOException, InterruptedException {
		return send(request(path, headers).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
	}

	/** Logs in as user/user through the host's form login. */
	public void logIn() throws IOException, InterruptedException {
		post("/login", "application/x-www-form-urlencoded", "username=user&password=user");
	}

	public String cookie(final String name) {
		return cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(name))
				.map(HttpCookie::getValue).findFirst().orElse(null);
	}

	public static String location(final HttpResponse<?> response) {
		return response.headers().firstValue("Location").orElseThrow();
	}

	/** The names of the tools an MCP client lists at /mcp with the bearer token, after its initialisation. */
	public List<String> mcpToolNames(final String token) {
		final HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport.builder(base).endpoint("/mcp")
				.httpRequestCustomizer((builder, method, uri, body, context) -> builder.header("Authorization", "Bearer " + token))
				.build();
		try (McpSyncClient mcp = McpClient.sync(transport).requestTimeout(Duration.ofSeconds(30)).build()) {
			mcp.initialize();
			return mcp.listTools().tools().stream().map(McpSchema.Tool::name).toList();
		}
	}

	private HttpRequest.Builder request(final String pathOrUrl, final String... headers) {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(pathOrUrl.startsWith("http") ? pathOrUrl : base + pathOrUrl));
		return headers.length == 0 ? request : request.headers(headers);
	}

	private HttpResponse<String> send(final HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
