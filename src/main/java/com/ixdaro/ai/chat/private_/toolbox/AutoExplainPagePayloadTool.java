/*
 * Builds the input of the tool that displays an Auto-Explain page from a run that already
 * happened, without running the analysis again. The run is looked up by result key under the
 * current user's permissions, its stored result is copied with the summary and disclaimer taken
 * out, and the client parameters are rebuilt from the request the run was made with. Both go into
 * one ordered map, with the client-facing server address when one is known, and that map is what
 * the model passes on.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainRun;
import com.ixdaro.ai.autoexplain.private_.service.utils.PermissionUtils;
import com.ixdaro.ai.chat.private_.components.UiVersion;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.ClientFacingAddress;
import com.ixdaro.ai.chat.private_.toolbox.utils.AutoExplainUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * Builds the payload of the Auto-Explain page, so the model can rebuild the dashboard on an earlier
 * result.
 */
@Service
@RequiredArgsConstructor
public class AutoExplainPagePayloadTool {

  private final AutoExplainResultStore autoExplainResultStore;
  private final IActivePivotManager activePivotManager;

  /** Minimal Atoti UI version. */
  public static final UiVersion MINIMAL_UI_VERSION = UiVersion.parse("5.2.28");

  /**
   * The only tool here, tagged as a read: it looks up a stored run and builds a new map, and
   * nothing in the store is changed.
   */
  @ToolCapability("read")
  @Tool(
      name = "getAutoExplainPagePayload",
      description =
          "Retrieves the payload that displays the Auto-Explain page (dashboard) of an analysis"
              + " that has already run, identified by its result key. The analysis is not run again,"
              + " so the page shows exactly the summary the user has already seen. Call this when"
              + " the user asks for the explanatory page, typically after they have seen the summary,"
              + " passing the result key that runAutoExplain reported for that analysis; use"
              + " findAutoExplainResults to find the key of an earlier analysis. The object returned"
              + " is the input of the tool that displays the page. Pass it on exactly as received:"
              + " its top-level keys, and every value under them, byte for byte. NEVER build this"
              + " object yourself, and never rebuild it from an analysis, a summary or a page you"
              + " have already seen - only this tool can produce it, and a single value that differs"
              + " makes the page wrong or unusable. It is machine-readable data, not an answer for"
              + " the user, so never write it out, quote it, summarise it, reformat it or describe"
              + " what is in it. Once it has been passed on, answer with one short sentence saying"
              + " the page is ready. If nothing in this conversation can display it, say the page"
              + " cannot be shown here and output no part of it.")
  public Map<String, Object> getAutoExplainPagePayload(
      @ToolParam(
              description =
                  "Key of the Auto-Explain result to build the page for, as reported by"
                      + " runAutoExplain when it ran the analysis, or listed by"
                      + " findAutoExplainResults.")
          final String resultKey) {

    // The lookup is filtered by the current user's permissions, so an unknown key and a key this
    // user may not see fail the same way; the exception message names findAutoExplainResults and
    // runAutoExplain so the model knows what to call next.
    AutoExplainRun autoExplainRun =
        autoExplainResultStore
            .get(resultKey, PermissionUtils.currentUserPermissionsOrNone())
            .orElseThrow(() -> new IllegalArgumentException("No Auto-Explain result " + resultKey + " that this user is allowed to see. It may never have existed, or it may have been dropped from the store since. Call findAutoExplainResults to list the results available, or runAutoExplain to run the analysis again."));

    // The result is copied into a new map before keys are removed, so the removals below act on
    // the copy; the LinkedHashMap keeps the copied keys in the order they were read.
    Map<String, Object> autoExplainPage = new LinkedHashMap<>(autoExplainRun.result());
    // Removing a key that is not there does nothing, so a result without a summary or disclaimer
    // passes through as it is.
    autoExplainPage.remove("summary");
    autoExplainPage.remove("disclaimer");

    // The parameters come from the run's own stored payload, not from anything the model sends, so
    // they describe the analysis that produced this result.
    Map<String, Object> autoExplainClientParameters =
        AutoExplainUtils.getAutoExplainClientParameters(
            activePivotManager, AutoExplainUtils.toToolRequest(autoExplainRun.payload().parameters()));

    // Insertion order fixes the key order of the payload: result, then params, then serverUrl when
    // present.
    Map<String, Object> pagePayload = new LinkedHashMap<>();
    pagePayload.put("result", autoExplainPage);
    pagePayload.put("params", autoExplainClientParameters);
    String serverUrl = ClientFacingAddress.current();
    // With no client-facing address the payload has only the two keys result and params.
    if (serverUrl != null) {
      pagePayload.put("serverUrl", serverUrl);
    }

    return pagePayload;
  }
}
