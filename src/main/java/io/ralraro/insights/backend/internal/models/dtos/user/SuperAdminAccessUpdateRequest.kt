/*
 * Holds a super-admin grant or revoke for one user email; validate rejects an email that is blank
 * once trimmed.
 */
package io.ralraro.insights.backend.internal.models.dtos.user

import io.ralraro.insights.backend.obfuscated.InviteValidationException

data class SuperAdminAccessUpdateRequest(
    val email: String,
    val isSuperAdmin: Boolean,
) {
    fun normalizedEmail(): String = email.trim().lowercase()

    fun validate() {
        // Whitespace-only input trims to an empty string, so it fails here as well.
        if (normalizedEmail().isBlank()) {
            throw InviteValidationException("User email cannot be blank")
        }
    }
}
