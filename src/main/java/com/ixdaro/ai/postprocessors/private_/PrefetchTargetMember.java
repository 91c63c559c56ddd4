package com.ixdaro.ai.postprocessors.private_;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;

import java.util.List;

/**
 * Record to store the target members name and the hierarchy info of the target hierarchy.
 *
 * @param memberNamesList members names which is a way to identify a member
 * @param hierarchyInfo hierarchy info of the hierarchy which contains the target member
 */
public record PrefetchTargetMember(List<Object> memberNamesList, IHierarchyInfo hierarchyInfo) {}
