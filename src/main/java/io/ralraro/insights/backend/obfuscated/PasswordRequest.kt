/*
 * Holds a password and its confirmation as read from JSON; a field is null when its key is absent.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

class PasswordRequest(
    @param:JsonProperty("password") val password: String? = null,
    @param:JsonProperty("confirmPassword") val confirmPassword: String? = null
)
