/*
 * Holds the edges from each group to its direct user members and to its child groups, keyed by
 * group id.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.UUID

data class MembershipAdjacency(
    val directUserMembersByGroupId: Map<UUID, Set<UUID>>,
    val childGroupMembersByGroupId: Map<UUID, Set<UUID>>,
)
