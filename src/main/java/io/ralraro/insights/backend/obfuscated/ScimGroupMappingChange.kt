/*
 * Pairs a group with its mapping snapshots from before and after a change. Because the class is
 * private, it is visible only within this file.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.audit.ScimGroupMappingSnapshot
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup

private data class ScimGroupMappingChange(
    val group: ScimGroup,
    val before: ScimGroupMappingSnapshot,
    val after: ScimGroupMappingSnapshot,
)
