package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ToString
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
@Builder(toBuilder = true)
@EqualsAndHashCode
@ConfigurationProperties(prefix = "atoti.server.endpoint.mcp.oauth2.authserver")
public final class McpAuthorizationServerProperties {

  /**
   * The {@code iss} claim added to the access tokens.
   *
   * <p>Set to the public base URL of this server, without trailing slash, e.g.
   * {@code https://atoti-server.example.com}.
   */
  private String issuer;

  /**
   * The nested groups start non-null, so their getters return an object even when nothing is
   * configured under them.
   */
  @Builder.Default
  @NestedConfigurationProperty private JwkProperties jwk = new JwkProperties();

  @Builder.Default
  @NestedConfigurationProperty private ClientProperties client = new ClientProperties();

  @Builder.Default
  @NestedConfigurationProperty private ConsentProperties consent = new ConsentProperties();

  /** Default: 1 hour. */
  @Builder.Default
  private Duration accessTokenTtl = Duration.ofHours(1);

  /** Default: 8 hours. */
  @Builder.Default
  private Duration refreshTokenTtl = Duration.ofHours(8);

  /** Maximum length of a dynamic-client name. */
  @Builder.Default
  private int maxClientNameLength = 256;

  /** Maximum number of dynamic clients. */
  @Builder.Default
  private int maxDynamicClients = 100;

  /**
   * Only the location and alias are printed, so toString never shows either password.
   */
  @ToString(onlyExplicitlyIncluded = true)
  @Getter
  @Setter
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @NoArgsConstructor
  @Builder(toBuilder = true)
  @EqualsAndHashCode
  public static final class JwkProperties {

    /**
     * The key store in which the JWK of this authorization server is located.
     *
     * <p>Can be any Spring resource string, including {@code file:/path/keystore.p12}.
     */
    @ToString.Include private String keystoreLocation;

    /** The key store password. */
    private String keystorePassword;

    /** The key alias used to retrieve the JWK inside the key store located at {@link #keystoreLocation}. */
    @ToString.Include private String keyAlias;

    /** The password for the key inside the key store located at {@link #keystoreLocation}. */
    private String keyPassword;
  }

  @ToString
  @Getter
  @Setter
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @NoArgsConstructor
  @Builder(toBuilder = true)
  @EqualsAndHashCode
  public static final class ClientProperties {

    @Builder.Default
    private String clientId = "atoti-mcp";

    /**
     * Copied into an ArrayList because List.of alone is immutable, and callers of the getter may
     * add entries. The defaults are loopback callbacks, one with a fixed port.
     */
    @Builder.Default
    private List<String> redirectUris =
        new ArrayList<>(
            List.of(
                "http://127.0.0.1/callback",
                "http://localhost/callback",
                "http://127.0.0.1:33418/callback"));

    /**
     * Also a mutable copy, for the same reason as the redirect URIs.
     */
    @Builder.Default
    private List<String> scopes = new ArrayList<>(List.of("mcp.read", "mcp.write"));
  }

  @ToString
  @Getter
  @Setter
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @NoArgsConstructor
  @Builder(toBuilder = true)
  @EqualsAndHashCode
  public static final class ConsentProperties {

    /**
     * Whether to show a consent page to the user. The page asks for consent to grant the demanded
     * authorization to the application.
     */
    @Builder.Default
    private boolean enabled = true;
  }
}
