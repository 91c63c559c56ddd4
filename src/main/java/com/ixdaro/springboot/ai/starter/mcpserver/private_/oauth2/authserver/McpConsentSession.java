package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * HttpSession bookkeeping for the consent flow.
 *
 * <p>Each authorization request is keyed by a hash of its query string. The session holds
 * a {@code pending} attribute with the parked query string and, once consent is given,
 * a {@code granted} flag; consuming the grant removes both.
 */
final class McpConsentSession {

	private static final String PENDING_PREFIX = "com.ixdaro.mcp.oauth2.consent.pending.";

	private static final String GRANTED_PREFIX = "com.ixdaro.mcp.oauth2.consent.granted.";

	private McpConsentSession() {
	}

	/**
	 * Key for one authorization request: the hex-encoded SHA-256 of the query string
	 * ({@code null} is hashed as the empty string).
	 */
	static String key(String authorizeQueryString) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A null query string hashes the same as an empty one, so both share one key. Every
			// key is 64 hex characters (32 bytes of SHA-256), whatever the length of the query
			// string.
			byte[] hash = digest.digest((authorizeQueryString == null ? "" : authorizeQueryString)
					.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	static void storePending(HttpServletRequest request, String key, String authorizeQueryString) {
		// Creates the session if none exists, so parking a request always has somewhere to store
		// it.
		request.getSession(true).setAttribute(PENDING_PREFIX + key, authorizeQueryString);
	}

	static String pending(HttpServletRequest request, String key) {
		// Passing false means a lookup never creates a session. With no session, the result is
		// null, the same as no parked request.
		HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute(PENDING_PREFIX + key);
	}

	static void removePending(HttpServletRequest request, String key) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.removeAttribute(PENDING_PREFIX + key);
		}
	}

	static void grant(HttpServletRequest request, String key) {
		request.getSession(true).setAttribute(GRANTED_PREFIX + key, Boolean.TRUE);
	}

	/** Consumes the grant, if present, together with the parked request. */
	static boolean consumeGrant(HttpServletRequest request, String key) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		String attribute = GRANTED_PREFIX + key;
		// The grant is single use: this call removes it, so a second call with the same key
		// returns false. Without a grant, the parked request is left in place.
		if (session.getAttribute(attribute) != null) {
			session.removeAttribute(attribute);
			session.removeAttribute(PENDING_PREFIX + key);
			return true;
		}
		return false;
	}
}
