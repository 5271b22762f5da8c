/*
 * JSON result carrying the organization id, the token id, the rawToken text and the enabled flag.
 * All four are required non-null constructor values, and each is pinned to its JSON name on the
 * parameter, the field and the getter.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class ScimTokenIssueResultDTO(
    @param:JsonProperty("organizationId")
    @field:JsonProperty("organizationId")
    @get:JsonProperty("organizationId")
    val organizationId: String,
    @param:JsonProperty("tokenId")
    @field:JsonProperty("tokenId")
    @get:JsonProperty("tokenId")
    val tokenId: String,
    @param:JsonProperty("rawToken")
    @field:JsonProperty("rawToken")
    @get:JsonProperty("rawToken")
    val rawToken: String,
    @param:JsonProperty("enabled")
    @field:JsonProperty("enabled")
    @get:JsonProperty("enabled")
    val enabled: Boolean
)
