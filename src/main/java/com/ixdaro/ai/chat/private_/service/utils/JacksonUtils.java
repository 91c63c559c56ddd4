package com.ixdaro.ai.chat.private_.service.utils;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.experimental.UtilityClass;

import tools.jackson.core.JacksonException;
import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@UtilityClass
public class JacksonUtils {

  /** Jackson 3 {@link ObjectMapper} leaving out {@code null} values and contents. */
  public static final ObjectMapper OBJECT_MAPPER =
      JsonMapper.builder()
          .changeDefaultPropertyInclusion(
              incl ->
                  incl.withContentInclusion(JsonInclude.Include.NON_NULL)
                      .withValueInclusion(JsonInclude.Include.NON_NULL))
          .build();

  /**
   * {@link JsonMapper} that tolerates unescaped control characters, so such a JSON payload can still
   * be parsed.
   */
  public static final JsonMapper LENIENT_MAPPER =
      JsonMapper.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();

  /**
   * Rewrites {@code json} in a strictly parseable form, or returns it unchanged when unparsable.
   */
  public static String escapeUnescapedControlChars(String json, String toolName) {
    try {
      // Reads leniently so raw control characters inside strings are accepted, then writes with
      // the strict mapper, which emits them escaped. The result is the same JSON value in a form
      // that strict parsers accept.
      return OBJECT_MAPPER.writeValueAsString(LENIENT_MAPPER.readTree(json));
    } catch (JacksonException e) {
      // Logs only an excerpt, so a huge or multi-line payload stays a single, bounded log line.
      LoggerUtils.CHAT_LOGGER
          .atWarn()
          .log(
              () ->
                  "Using the unparseable JSON arguments of tool '"
                      + toolName
                      + "' as-is: "
                      + e.getMessage()
                      + " in "
                      + LoggerUtils.safeExcerpt(json));
      // Falls back to the raw text so the tool call still goes ahead; the caller may get input
      // that strict parsing rejects.
      return json;
    }
  }
}
