/*
 * Body that updates a licence configuration: seat count and end date are required, the limits
 * default to 0, startDate to null and the type to TRIAL.
 */
package io.ralraro.insights.backend.internal.models.dtos.license

import io.ralraro.insights.backend.internal.models.domain.LicenseType

data class UpdateLicenseConfigRequest(
    val seatCount: Long,
    val individualRateLimit: Int = 0,
    val ciDailyRunLimit: Int = 0,
    val startDate: String? = null,
    val endDate: String,
    val licenseType: LicenseType = LicenseType.TRIAL,
)
