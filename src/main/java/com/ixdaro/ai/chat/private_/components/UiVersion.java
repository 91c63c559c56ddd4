package com.ixdaro.ai.chat.private_.components;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the frontend a conversation was opened from, as sent in the
 * {@code x-atoti-ui-version} header. Versions compare by major, then minor, then patch.
 *
 * @param major the major version
 * @param minor the minor version
 * @param patch the patch version
 */
public record UiVersion(int major, int minor, int patch) implements Comparable<UiVersion> {

  /** {@code major.minor.patch}, optionally followed by a pre-release or build suffix. */
  private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:[-+].*)?");

  private static final Comparator<UiVersion> ORDER =
      Comparator.comparingInt(UiVersion::major)
          .thenComparingInt(UiVersion::minor)
          .thenComparingInt(UiVersion::patch);

  /**
   * Parses a version such as {@code "5.2.28"}. A pre-release or build suffix ({@code "5.2.28-rc.1"})
   * is ignored.
   *
   * @param version the version text
   * @return the parsed version
   * @throws IllegalArgumentException if the text is not a version
   */
  public static UiVersion parse(final String version) {
    final Matcher matcher = VERSION_PATTERN.matcher(version.trim());
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid UI version: '" + version + "'");
    }
    // A number too large for an int throws NumberFormatException, an IllegalArgumentException.
    return new UiVersion(
        Integer.parseInt(matcher.group(1)),
        Integer.parseInt(matcher.group(2)),
        Integer.parseInt(matcher.group(3)));
  }

  @Override
  public int compareTo(final UiVersion other) {
    return ORDER.compare(this, other);
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
