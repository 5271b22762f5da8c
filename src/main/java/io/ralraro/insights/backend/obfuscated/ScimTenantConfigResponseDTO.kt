/*
 * JSON view of an organization's SCIM tenant setting: whether it is enabled, whether a token is
 * configured, and optionally the token id and the instant of its last rotation. Each property pins
 * its JSON name on the parameter, the field and the getter.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty
import java.time.Instant

data class ScimTenantConfigResponseDTO(
    @param:JsonProperty("organizationId")
    @field:JsonProperty("organizationId")
    @get:JsonProperty("organizationId")
    val organizationId: String,
    @param:JsonProperty("enabled")
    @field:JsonProperty("enabled")
    @get:JsonProperty("enabled")
    val enabled: Boolean,
    @param:JsonProperty("tokenConfigured")
    @field:JsonProperty("tokenConfigured")
    @get:JsonProperty("tokenConfigured")
    val tokenConfigured: Boolean,
    @param:JsonProperty("tokenId")
    @field:JsonProperty("tokenId")
    @get:JsonProperty("tokenId")
    val tokenId: String? = null,
    @param:JsonProperty("tokenLastRotatedTs")
    @field:JsonProperty("tokenLastRotatedTs")
    @get:JsonProperty("tokenLastRotatedTs")
    val tokenLastRotatedTs: Instant? = null
)
