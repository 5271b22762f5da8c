/*
 * Maps a stored mode string to PROVIDE or CONSUME. When no entry matches, it throws
 * InviteValidationException, and the message names the service id and spec id.
 */
package io.ralraro.insights.backend.internal.models.enums

import io.ralraro.insights.backend.internal.models.domain.ServiceRow
import io.ralraro.insights.backend.obfuscated.InviteValidationException

enum class SpecMode(val value: String) {
    PROVIDE("provide"),
    CONSUME("consume");

    companion object {
        fun resolve(mode: String, serviceId: Long, specId: String): SpecMode {
            // The match is exact and case-sensitive, so "Provide" or " provide" throws instead of
            // resolving.
            return entries.find { it.value == mode }
                ?: throw InviteValidationException("Unknown spec mode: $mode found in service specification with id: $serviceId and spec id: $specId")
        }

        /**
         * Does the same lookup as above, but takes the mode, service id and spec id from a
         * ServiceRow.
         */
        fun resolve(serviceRow: ServiceRow): SpecMode {
            return entries.find { it.value == serviceRow.mode }
                ?: throw InviteValidationException("Unknown spec mode: ${serviceRow.mode} found in service specification with id: ${serviceRow.serviceId} and spec id: ${serviceRow.specId}")
        }
    }
}
