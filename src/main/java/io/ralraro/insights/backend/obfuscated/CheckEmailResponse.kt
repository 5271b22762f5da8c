/*
 * Holds the JSON reply to an email check: the address and an optional redirect URL.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class CheckEmailResponse(
    @param:JsonProperty("redirectUrl") @field:JsonProperty("redirectUrl") val redirectUrl: String?,
    @param:JsonProperty("email") @field:JsonProperty("email") val email: String
)
