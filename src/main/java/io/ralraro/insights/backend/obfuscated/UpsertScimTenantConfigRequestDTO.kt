/*
 * Request body with one required enabled flag, bound to the JSON name enabled.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class UpsertScimTenantConfigRequestDTO(
    @param:JsonProperty("enabled")
    @field:JsonProperty("enabled")
    @get:JsonProperty("enabled")
    val enabled: Boolean
)
