package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Utility interface for sending http requests.
 */
interface IHttpRequestHandler {

	/**
	 * Called to write some data to be sent to the provided {@link OutputStream}.
	 */
	@FunctionalInterface
	public interface OutputStreamConsumer {
		/**
		 * Processes the provided data and write it in the output
		 * <code>outputStream</code>.
		 *
		 * @param outputStream
		 *            The output stream where the data should be written
		 */
		void process(OutputStream outputStream) throws IOException;
	}

	/**
	 * Performs a blocking http request and returns the body of the response.
	 */
	public byte[] httpRequestSync(final String url, final @Nullable String method,
			final Collection<IPair<String, String>> header,
			final @Nullable IPair<String, OutputStreamConsumer> body, final int timeoutMs)
			throws IOException, RecoverableLicensingException;

}
