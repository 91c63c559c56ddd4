package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.util.ClassUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Utility singleton class for processing http requests.
 */
final class HttpRequestHandler implements IHttpRequestHandler {

	/** The sole instance of this singleton class. */
	static final HttpRequestHandler INSTANCE = new HttpRequestHandler();

	/**
	 * Only INSTANCE exists.
	 */
	private HttpRequestHandler() {
		// Prevent outside instantiation.
	}

	/**
	 *
	 * Perform a blocking http request.
	 *
	 * @param url
	 *            The url to process the request.
	 * @param method
	 *            The http request method (e.g. "PUT", "POST"), or null for a GET
	 *            request.
	 * @param header
	 *            The header entries of the request.
	 * @param body
	 *            The content type of the body and a callback to obtain the content
	 *            itself, or null for no content.
	 * @param timeoutMs
	 *            The timeout in milliseconds for the request.
	 * @return The response of the server for the request.
	 * @throws IOException
	 * @throws RecoverableLicensingException
	 *             If the server does not answer with HTTP code 200.
	 */
	@Override
	public byte[] httpRequestSync(final String url, final @Nullable String method,
			final Collection<IPair<String, String>> header,
			final @Nullable IPair<String, OutputStreamConsumer> body, final int timeoutMs)
			throws IOException, RecoverableLicensingException {
		return httpRequestSyncImpl(url, method, header, body, timeoutMs);
	}

	/**
	 * The same timeout bounds both connecting and the whole request. For example, 5000 ms gives 5
	 * seconds for each.
	 */
	private static byte[] httpRequestSyncImpl(final String url, final @Nullable String method,
			final Collection<IPair<String, String>> header,
			final @Nullable IPair<String, OutputStreamConsumer> body, final int timeoutMs)
			throws IOException, RecoverableLicensingException {
		// Timeout duration.
		final var timeout = Duration.ofMillis(timeoutMs);
		// Generate request.
		final HttpRequest.Builder httpRequestBuilder = HttpRequest.newBuilder()
				.uri(URI.create(url))
				// Set timeout on the request.
				.timeout(timeout);
		// Set header.
		for (final var entry : header) {
			// Entries are added in order. A repeated name adds another value rather than replacing
			// the first.
			httpRequestBuilder.header(entry.getLeft(), entry.getRight());
		}
		// Generate the request.
		final var httpRequest = switch (method) {
			// Without this case, switching on a null method would throw NullPointerException. Null
			// means GET.
			case null -> {
				if (body != null) {
					// A GET with a body is rejected instead of the body being dropped.
					throw new IllegalArgumentException("There should be no content with GET method.");
				}
				yield httpRequestBuilder.GET().build();
			}
			default -> {
				if (body == null) {
					// Upper-casing lets callers pass "post" or "put".
					yield httpRequestBuilder.method(method.toUpperCase(), BodyPublishers.noBody())
							.build();
				} else {
					// The body is fully buffered in memory. The consumer therefore runs once, and
					// its IOException surfaces before any connection is opened.
					final var stream = new ByteArrayOutputStream();
					body.getRight().process(stream);
					final var bodyAsBytes = stream.toByteArray();
					// Content-Type is taken from the body pair and is set only when there is a
					// body.
					yield httpRequestBuilder.header("Content-Type", body.getLeft()).method(
							method.toUpperCase(), BodyPublishers.ofByteArray(bodyAsBytes)).build();
				}
			}
		};
		// Send the request.
		HttpClient httpClient = null;
		// The catch always throws, so response is assigned whenever execution gets past the try.
		final HttpResponse<byte[]> response;
		try {
			// A new client is built for each request.
			httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
			// Make an http request.
			response = httpClient.send(httpRequest, BodyHandlers.ofByteArray());
		} catch (final InterruptedException exception) {
			// Restores the interrupt flag so callers can still see the interruption. The exception
			// is wrapped as IOException to fit the signature.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted during HTTP request.", exception);
		} finally {
			// Runs even when sending fails. httpClient is still null if building it threw.
			ClassUtil.closeIfAutoCloseable(httpClient);
		}
		// Return the obtained answer.
		if (response.statusCode() != HttpURLConnection.HTTP_OK) {
			// Any status other than 200 is reported as recoverable, including other 2xx codes such
			// as 204.
			throw new RecoverableLicensingException("Http request failed with HTTP code: "
					+ response.statusCode() + ".");
		}
		return response.body();
	}

}
