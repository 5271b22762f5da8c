/*
 * Combines two role and identity mappings into one: the role with the higher level wins, with ties
 * keeping the receiver's role, and the identity is non-human if either side is non-human.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role

data class EffectiveMapping(
    val role: Role,
    val identityType: IdentityType,
) {
    fun merge(other: EffectiveMapping): EffectiveMapping {
        val effectiveRole = when {
            // With levels 2 and 2 the receiver's role is kept, so merge order decides which of two
            // equal-level roles survives.
            role.level >= other.role.level -> role
            else -> other.role
        }
        val effectiveIdentity =
            if (identityType == IdentityType.NON_HUMAN_IDENTITY || other.identityType == IdentityType.NON_HUMAN_IDENTITY) {
                IdentityType.NON_HUMAN_IDENTITY
            } else {
                IdentityType.HUMAN_IDENTITY
            }
        return EffectiveMapping(
            role = effectiveRole,
            identityType = effectiveIdentity,
        )
    }
}
