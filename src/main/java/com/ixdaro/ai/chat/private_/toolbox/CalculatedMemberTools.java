/*
 * Lets the model create, read, update and delete calculated members on a cube. Create and delete
 * go through the configuration service, and reading one member goes through a discovery helper
 * that uses both the pivot manager and the content service. Update reads the persisted description
 * from the content service, applies the non-null arguments on top of it and writes it back with
 * putMdxElement. Each write logs its start to the chat logger and turns a RuntimeException into an
 * IxdaRoRuntimeException after an error log, and on success returns a one-line confirmation for
 * the model; the class holds no state beyond the three injected services.
 */
package com.ixdaro.ai.chat.private_.toolbox;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.ai.chat.private_.components.CalculatedMember;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapability;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.ai.chat.private_.toolbox.utils.DiscoveryUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Service;

/**
 * MCP Tool giving the ability to interact with the Calculated Members on a given cube.
 */
@Service
@RequiredArgsConstructor
public final class CalculatedMemberTools {

  /**
   * Used by createCalculatedMember and deleteCalculatedMember.
   */
  private final IConfigurationService configurationService;
  /**
   * Used by the discovery lookup in retrieveOneCalculatedMember and by the cube check in
   * updateCalculatedMember.
   */
  private final IActivePivotManager activePivotManager;
  /**
   * Used to find a member for retrieveOneCalculatedMember, and to read and rewrite the persisted
   * description in updateCalculatedMember.
   */
  private final IActivePivotContentService contentService;

  @ToolCapability(value = "write", extra = true)
  @Tool(
      name = "createCalculatedMember",
      description =
          "Creates a new persisted calculated member on a cube, using an MDX expression."
              + " It is saved and stays available for every future query and every widget until it is removed."
              + " Use a fully qualified MDX unique name, e.g. [Measures].[My Member].")
  public String createCalculatedMember(
      @ToolParam(description = "Name of the cube to create the calculated member on") final String cubeName,
      @ToolParam(description = "Unique MDX name for the new member") final String uniqueName,
      @ToolParam(description = "MDX expression defining the member's value") final String mdxExpression,
      @ToolParam(required = false, description = "Display caption shown to end users") final String caption,
      @ToolParam(required = false, description = "Measure folder to display the member under") final String folder,
      @ToolParam(required = false, description = "Format string for display") final String formatString) {

    LoggerUtils.CHAT_LOGGER.atInfo().log(() -> "Creating calculated member " + uniqueName + " on cube " + cubeName);
    // The description starts from the unique name and expression alone; caption, folder and format
    // string are set only when passed, so a null leaves the description's own default.
    CalculatedMemberDescription description =
        new CalculatedMemberDescription(uniqueName, mdxExpression);
    if (caption != null) {
      description.setCaption(caption);
    }
    if (folder != null) {
      description.setFolder(folder);
    }
    if (formatString != null) {
      description.setFormatStringExpression(formatString);
    }
    // The error log names only the member and the cube; the underlying exception reaches the
    // caller as the cause of the wrapped one.
    try {
      configurationService.createCalculatedMember(cubeName, description, null, null);
    } catch (RuntimeException e) {
      LoggerUtils.CHAT_LOGGER.atError().log(() -> "Failed to create calculated member " + uniqueName + " on cube " + cubeName + ".");
      throw new IxdaRoRuntimeException(e);
    }

    // Reached only when the service call returned without throwing.
    return "Created calculated member " + uniqueName + " on cube " + cubeName + ".";
  }

  @ToolCapability(value = "write", extra = true)
  @Tool(
      name = "deleteCalculatedMember",
      description =
          "Permanently removes a persisted calculated member from a cube."
              + " The member stops being available to every future query and every widget."
              + " Fails if another calculated member or KPI still depends on it, in which"
              + " case remove those first. Use the member's fully qualified MDX unique name.")
  public String deleteCalculatedMember(
      @ToolParam(description = "Name of the cube to remove the calculated member from") final String cubeName,
      @ToolParam(description = "Unique MDX name of the member to remove") final String uniqueName) {

    LoggerUtils.CHAT_LOGGER.atInfo().log(() -> "Deleting calculated member " + uniqueName + " from cube " + cubeName);
    try {
      // Deletion uses the same pattern as creation: log, call the service, wrap any
      // RuntimeException after an error log.
      configurationService.removeCalculatedMember(cubeName, uniqueName);
    } catch (RuntimeException e) {
      LoggerUtils.CHAT_LOGGER.atError().log(() -> "Failed to delete calculated member " + uniqueName + " from cube " + cubeName + ".");
      throw new IxdaRoRuntimeException(e);
    }

    return "Deleted calculated member " + uniqueName + " from cube " + cubeName + ".";
  }

  @ToolCapability(value = "read", extra = true)
  @Tool(
      name = "retrieveOneCalculatedMember",
      description =
          "Returns the full definition of one calculated member on a cube:"
              + " its MDX expression, caption, folder and format string."
              + " Requires the member's exact unique name,"
              + " so call retrieveCalculatedMembers first to discover what the cube has."
              + " Use a fully qualified MDX unique name.")
  public CalculatedMember retrieveOneCalculatedMember(
      @ToolParam(description = "Name of the cube holding the calculated member") final String cubeName,
      @ToolParam(description = "Exact unique MDX name of the existing member") final String uniqueName) {

    LoggerUtils.CHAT_LOGGER.atDebug().log(() -> "Retrieving calculated member " + uniqueName + " on cube " + cubeName);
    // An empty result from the discovery lookup becomes an exception whose message points the
    // model to retrieveCalculatedMembers; a found description is turned into the returned
    // CalculatedMember by CalculatedMember.create.
    return DiscoveryUtils.findCalculatedMember(activePivotManager, contentService, cubeName, uniqueName)
        .map(CalculatedMember::create)
        .orElseThrow(() -> new IxdaRoRuntimeException("No calculated member " + uniqueName + " on cube " + cubeName + ". Call retrieveCalculatedMembers to list the ones that exist."));
  }

  @ToolCapability(value = "write", extra = true)
  @Tool(
      name = "updateCalculatedMember",
      description =
          "Updates a persisted calculated member of a cube in place,"
              + " keeping its unique name and the users it is shared with."
              + " Only the fields passed are changed, the others keep their current value,"
              + " so call retrieveOneCalculatedMember first to see what the member holds today."
              + " A field cannot be cleared this way,"
              + " and the unique name cannot be changed:"
              + " delete the member and create a new one for that."
              + " Use a fully qualified MDX unique name.")
  public String updateCalculatedMember(
      @ToolParam(description = "Name of the cube holding the calculated member") final String cubeName,
      @ToolParam(description = "Exact unique MDX name of the member to update") final String uniqueName,
      @ToolParam(required = false, description = "New MDX expression defining the member's value") final String mdxExpression,
      @ToolParam(required = false, description = "New display caption shown to end users") final String caption,
      @ToolParam(required = false, description = "New measure folder to display the member under") final String folder,
      @ToolParam(required = false, description = "New format string for display") final String formatString) {

    LoggerUtils.CHAT_LOGGER.atInfo().log(() -> "Updating calculated member " + uniqueName + " on cube " + cubeName);
    // Checks the cube exists.
    DiscoveryUtils.getMultiVersionActivePivot(activePivotManager, cubeName);

    // The update re-applies the existing persisted description, with the fields passed changed.
    IActivePivotContentService.IDescriptionWithPermissions<ICalculatedMemberDescription> existing =
        contentService.getCalculatedMember(cubeName, uniqueName);
    // This lookup goes only to the persisted content, unlike retrieveOneCalculatedMember, so a
    // member the read tool can find may still be rejected here.
    if (existing == null) {
      throw new IxdaRoRuntimeException("No persisted calculated member " + uniqueName + " on cube " + cubeName + ". Only members created with createCalculatedMember can be updated. Call retrieveCalculatedMembers to list the ones that exist.");
    }

    // The new description starts from the existing one and no setter touches the unique name, so
    // the name always stays the same.
    CalculatedMemberDescription description = new CalculatedMemberDescription(existing.getDescription());
    // A null argument means keep the current value, which is why a field cannot be cleared; for
    // example passing only caption "Net" changes the caption and leaves expression, folder and
    // format string as they were.
    if (mdxExpression != null) {
      description.setExpression(mdxExpression);
    }
    if (caption != null) {
      description.setCaption(caption);
    }
    if (folder != null) {
      description.setFolder(folder);
    }
    if (formatString != null) {
      description.setFormatStringExpression(formatString);
    }
    try {
      // The whole description, changed and unchanged fields alike, is written back for the cube.
      contentService.putMdxElement(cubeName, description, null, null);
    } catch (RuntimeException e) {
      LoggerUtils.CHAT_LOGGER.atError().log(() -> "Failed to update calculated member " + uniqueName + " on cube " + cubeName + ".");
      throw new IxdaRoRuntimeException(e);
    }

    // If every optional argument was null the unchanged description is written back, and this
    // confirmation is still returned.
    return "Updated calculated member " + uniqueName + " on cube " + cubeName + ".";
  }
}
