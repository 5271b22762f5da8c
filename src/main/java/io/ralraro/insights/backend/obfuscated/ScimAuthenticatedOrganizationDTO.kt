/*
 * Carries a single organizationId, pinned to that JSON name on the constructor parameter, the
 * field and the getter.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty

data class ScimAuthenticatedOrganizationDTO(
    @param:JsonProperty("organizationId")
    @field:JsonProperty("organizationId")
    @get:JsonProperty("organizationId")
    val organizationId: String
)
