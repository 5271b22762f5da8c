/*
 * Works out which users each mapped group reaches through nested group membership and folds the
 * role and identity settings of every such group into one mapping per user.
 * computeEffectiveMappingsByUser walks the mapped groups, gathers each group's transitive users
 * with a depth-first recursion over MembershipAdjacency, and merges that group's mapping into each
 * user's entry. Transitive member sets are cached per group in mutable maps that persist across
 * calls on the same instance, so later calls reuse earlier expansions. visitCount reports how
 * often each group was actually expanded rather than served from the cache.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import java.util.UUID

data class HydrationGraphContext(
    val projectedScimUserIdsByUserId: Map<String, Set<UUID>>,
    val mappedGroups: List<ScimGroup>,
    val membershipAdjacency: MembershipAdjacency,
) {
    /**
     * Not a constructor property, so data class equality ignores it, and copy() starts with an
     * empty cache.
     */
    private val transitiveMemberCache: MutableMap<UUID, Set<UUID>> = mutableMapOf()
    /**
     * Counts only real expansions; cache hits and cycle rejections are not counted.
     */
    private val visitCounts: MutableMap<UUID, Int> = mutableMapOf()
    /**
     * Groups whose expansion led back to a group higher on the current path: they share that
     * group's members, so they are cached with them once it is done, not with their partial set.
     */
    private val reachingUpPath: MutableSet<UUID> = mutableSetOf()
    private val awaitingCycleHead: MutableList<UUID> = mutableListOf()

    fun projectedScimUserIds(userId: String): Set<UUID> {
        // An unknown user id yields an empty set rather than null.
        return projectedScimUserIdsByUserId[userId] ?: emptySet()
    }

    fun computeEffectiveMappingsByUser(): Map<UUID, EffectiveMapping> {
        val result = mutableMapOf<UUID, EffectiveMapping>()
        mappedGroups.forEach { group ->
            val groupMapping = EffectiveMapping(
                role = group.insightsRole,
                identityType = group.insightsIdentityType,
            )
            // A user in group A (level 2, human) and group B (level 1, non-human) ends up with A's
            // role and NON_HUMAN_IDENTITY, whichever group is processed first.
            collectTransitiveMembers(group.id).forEach { userId ->
                result[userId] = result[userId]?.merge(groupMapping) ?: groupMapping
            }
        }
        return result
    }

    private fun collectTransitiveMembers(groupId: UUID): Set<UUID> {
        // Each top-level lookup starts with a fresh path set, so cycle detection only covers the
        // current descent.
        return collectTransitiveMembers(groupId, linkedSetOf())
    }

    fun visitCount(groupId: UUID): Int {
        return visitCounts[groupId] ?: 0
    }

    private fun collectTransitiveMembers(groupId: UUID, visiting: MutableSet<UUID>): Set<UUID> {
        // The cache is checked before the cycle test, so a group already resolved is returned even
        // if it is reached again on the current path.
        transitiveMemberCache[groupId]?.let { return it }

        // A group already on the current path forms a cycle and contributes nothing here; every
        // group after it on the path reaches it.
        if (!visiting.add(groupId)) {
            reachingUpPath += visiting.dropWhile { it != groupId }.drop(1)
            return emptySet()
        }
        // Incremented only after the cache and cycle checks pass, so the count reflects
        // expansions.
        visitCounts[groupId] = visitCount(groupId) + 1

        val awaitingBefore = awaitingCycleHead.size
        val userIds = linkedSetOf<UUID>()
        userIds += membershipAdjacency.directUserMembersByGroupId[groupId] ?: emptySet()

        (membershipAdjacency.childGroupMembersByGroupId[groupId] ?: emptySet()).forEach { childGroupId ->
            userIds += collectTransitiveMembers(childGroupId, visiting)
        }

        // Leaving the path on return keeps a group reached again through a sibling branch from
        // being treated as a cycle.
        visiting.remove(groupId)

        // An immutable copy is cached and returned, so callers never hold the set that is still
        // being built. A group that reaches up the path waits for the group it reaches; a group
        // that does not is complete, and so are the groups below it that waited for it.
        val snapshot = userIds.toSet()
        if (reachingUpPath.remove(groupId)) {
            awaitingCycleHead += groupId
            return snapshot
        }
        awaitingCycleHead.subList(awaitingBefore, awaitingCycleHead.size).apply {
            forEach { transitiveMemberCache[it] = snapshot }
            clear()
        }
        transitiveMemberCache[groupId] = snapshot
        return snapshot
    }
}
