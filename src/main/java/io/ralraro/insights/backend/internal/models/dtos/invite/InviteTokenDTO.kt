/*
 * Describes an invite to the client: the token, who is invited, into which organisation, with what
 * role, and whether a password must be set.
 */
package io.ralraro.insights.backend.internal.models.dtos.invite

import io.ralraro.insights.backend.internal.models.domain.Role

data class InviteTokenDTO(
    val token: String,
    val email: String,
    val organizationId: String,
    val organizationName: String,
    val role: Role,
    val requiresPassword: Boolean,
)
