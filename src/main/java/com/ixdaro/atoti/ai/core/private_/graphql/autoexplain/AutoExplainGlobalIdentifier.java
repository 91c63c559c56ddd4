/*
 * Identifies a cube's AutoExplain configuration by wrapping the cube's global identifier. Since
 * the record holds nothing else, each cube has one such identifier, and ordering follows the cube
 * identifier.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.GlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;

import java.util.Comparator;

record AutoExplainGlobalIdentifier(CubeGlobalIdentifier cubeIdentifier)
    implements GlobalIdentifier<AutoExplainGlobalIdentifier> {
  /**
   * {@inheritDoc}
   *
   * @see GlobalIdentifier#comparator()
   */
  @Override
  public Comparator<AutoExplainGlobalIdentifier> comparator() {
    return Comparator.comparing(AutoExplainGlobalIdentifier::cubeIdentifier);
  }
}
