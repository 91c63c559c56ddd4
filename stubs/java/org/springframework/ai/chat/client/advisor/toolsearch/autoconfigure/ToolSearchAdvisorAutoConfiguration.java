// Stand-in for Spring AI's tool search advisor auto-configuration (not served): the advisor and a small in-memory
// tool index.
package org.springframework.ai.chat.client.advisor.toolsearch.autoconfigure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.ai.chat.client.ChatClientCustomizer;
import org.springframework.ai.chat.client.advisor.toolsearch.ToolSearchAdvisor;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;
import org.springframework.ai.tool.toolsearch.ToolSearchResponse;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Binds {@link ToolSearchAdvisorProperties}, provides an in-memory {@link ToolIndex} and adds the {@link
 * ToolSearchAdvisor} to every chat client builder when {@code spring.ai.chat.client.tool-search-advisor.enabled} is
 * {@code true}.
 */
@AutoConfiguration
@ConditionalOnProperty(
    prefix = ToolSearchAdvisorProperties.CONFIG_PREFIX,
    name = "enabled",
    havingValue = "true")
@EnableConfigurationProperties(ToolSearchAdvisorProperties.class)
public class ToolSearchAdvisorAutoConfiguration {

  @Bean
  @ConditionalOnMissingBean
  public ToolIndex toolIndex() {
    return new InMemoryToolIndex();
  }

  /** The tool search advisor is then the chat client's one tool-calling advisor. */
  @Bean
  public ChatClientCustomizer toolSearchAdvisorChatClientCustomizer(
      final ToolCallingManager toolCallingManager,
      final ToolIndex toolIndex,
      final ToolSearchAdvisorProperties properties) {
    return builder ->
        builder.defaultAdvisors(
            new ToolSearchAdvisor(
                toolCallingManager,
                toolIndex,
                properties.getAdvisorOrder(),
                properties.isReferenceToolNameAccumulation()));
  }

  /**
   * One map of references per session, keyed by tool name. A search scores each reference by the
   * query words found in its name (twice) and in its summary (once), and returns the references
   * that score, best first; an empty query returns them all.
   */
  static final class InMemoryToolIndex implements ToolIndex {

    private final Map<String, Map<String, ToolReference>> referencesBySession =
        new ConcurrentHashMap<>();

    @Override
    public void indexTool(String sessionId, ToolReference toolReference) {
      indexTools(sessionId, List.of(toolReference));
    }

    @Override
    public void indexTools(String sessionId, List<ToolReference> toolReferences) {
      Map<String, ToolReference> references =
          referencesBySession.computeIfAbsent(sessionId, any -> new LinkedHashMap<>());
      synchronized (references) {
        toolReferences.forEach(reference -> references.put(reference.toolName(), reference));
      }
    }

    @Override
    public ToolSearchResponse search(ToolSearchRequest toolSearchRequest) {
      Map<String, ToolReference> references =
          referencesBySession.getOrDefault(toolSearchRequest.sessionId(), Map.of());
      List<ToolReference> candidates;
      synchronized (references) {
        candidates = new ArrayList<>(references.values());
      }
      List<String> words = words(toolSearchRequest.query());
      List<ToolReference> found =
          words.isEmpty()
              ? candidates
              : candidates.stream()
                  .filter(reference -> score(reference, words) > 0)
                  .sorted(
                      Comparator.comparingInt((ToolReference reference) -> score(reference, words))
                          .reversed())
                  .toList();
      Integer maxResults = toolSearchRequest.maxResults();
      if (maxResults != null && maxResults >= 0 && found.size() > maxResults) {
        found = found.subList(0, maxResults);
      }
      return new ToolSearchResponse(List.copyOf(found));
    }

    @Override
    public void clearIndex(String sessionId) {
      referencesBySession.remove(sessionId);
    }

    private static List<String> words(String query) {
      if (query == null) {
        return List.of();
      }
      List<String> words = new ArrayList<>();
      for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}]+")) {
        if (!word.isEmpty()) {
          words.add(word);
        }
      }
      return words;
    }

    private static int score(ToolReference reference, List<String> words) {
      String name = lowerCase(reference.toolName());
      String summary = lowerCase(reference.summary());
      int score = 0;
      for (String word : words) {
        if (name.contains(word)) {
          score += 2;
        }
        if (summary.contains(word)) {
          score += 1;
        }
      }
      return score;
    }

    private static String lowerCase(String text) {
      return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
  }
}
