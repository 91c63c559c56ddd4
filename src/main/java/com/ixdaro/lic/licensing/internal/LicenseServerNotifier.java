/*
 * Builds a usage report from machine and licence details fixed at construction, encrypts it, and
 * posts it as JSON to the licence server. The session id is the only mutable state:
 * refreshSessionId replaces it with a new random UUID, and each notifyUsage call reads whichever
 * id is current. notifyUsage wraps a fresh symmetric key with the licence's public key, encrypts
 * the serialised SessionInfo with that key, and sends both with the licence id as a UsageRequest.
 * An empty answer counts as acceptance; any other text comes back stripped, as the message.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.lic.licensing.private_.impl.EncryptUtils;
import com.ixdaro.lic.licensing.private_.impl.SessionInfo;
import com.ixdaro.lic.licensing.private_.impl.UsageRequest;
import com.ixdaro.tech.core.api.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKey;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Notifies the licence server of the usage: posts the encrypted {@link SessionInfo} of this session
 * as a {@link UsageRequest}. The server answers an empty body when it accepts the usage, else the
 * message to show.
 */
final class LicenseServerNotifier implements ILicenseServerNotifier {

	/** Timeout of one notification. */
	static final int TIMEOUT_MS = 30_000;

	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	private final IHttpRequestHandler httpRequestHandler;
	private final String url;
	private final String licenseId;
	private final int cpuCount;
	private final String hostname;
	private final String ip;
	private final String mac;
	private final long jvmStartTime;
	private final String cloudProvider;
	private final String cloudId;
	private final PublicKey publicKey;
	/**
	 * Volatile so that a refresh from one thread is seen by a thread that later notifies, without
	 * locking.
	 */
	private volatile String sessionId = UUID.randomUUID().toString();

	LicenseServerNotifier(
			final IHttpRequestHandler httpRequestHandler,
			final String url,
			final String licenseId,
			final int cpuCount,
			final String hostname,
			final String ip,
			final String mac,
			final long jvmStartTime,
			final String cloudProvider,
			final String cloudId,
			final PublicKey publicKey) {
		this.httpRequestHandler = httpRequestHandler;
		this.url = url;
		this.licenseId = licenseId;
		this.cpuCount = cpuCount;
		this.hostname = hostname;
		this.ip = ip;
		this.mac = mac;
		this.jvmStartTime = jvmStartTime;
		this.cloudProvider = cloudProvider;
		this.cloudId = cloudId;
		this.publicKey = publicKey;
	}

	@Override
	public void refreshSessionId() {
		this.sessionId = UUID.randomUUID().toString();
	}

	@Override
	public Optional<String> notifyUsage() throws IOException, RecoverableLicensingException,
			GeneralSecurityException {
		final SessionInfo sessionInfo = new SessionInfo(cpuCount, hostname, ip, mac, sessionId, jvmStartTime,
				cloudProvider, cloudId);
		// A new key on every call, so each request carries its own encrypted key next to the
		// payload it opens.
		final SecretKey key = EncryptUtils.generateSymmetricKey();
		final UsageRequest request = new UsageRequest(
				licenseId,
				EncryptUtils.encryptSymmetricKey(key, publicKey),
				EncryptUtils.encryptPayload(MAPPER.writeValueAsString(sessionInfo), key));
		// Synchronous call bounded by TIMEOUT_MS (30 seconds); the body is given as a callback
		// that writes the serialised request to the output stream.
		final byte[] answer = httpRequestHandler.httpRequestSync(
				url,
				"POST",
				List.of(new Pair<>("Accept", "text/plain")),
				new Pair<>("application/json", out -> out.write(MAPPER.writeValueAsBytes(request))),
				TIMEOUT_MS);
		// A null body and a whitespace-only body both strip to "", e.g. "  \n" gives
		// Optional.empty(), i.e. the usage is accepted.
		final String message = answer == null ? "" : new String(answer, StandardCharsets.UTF_8).strip();
		return message.isEmpty() ? Optional.empty() : Optional.of(message);
	}
}
