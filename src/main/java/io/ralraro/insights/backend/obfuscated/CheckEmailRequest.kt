/*
 * Request body holding a single email, bound from the JSON email property.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class CheckEmailRequest(
    @JsonProperty("email") val email: String = ""
)
