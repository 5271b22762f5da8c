/*
 * Request and response bodies of the organisation, licence, invite and admin-job endpoints.
 */
package io.ralraro.insights.backend.internal.models.dtos

import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import java.io.Serializable

data class OrgLicense(val orgId: String, val orgName: String, val seatCount: Long?, val endDate: String?, val licenseType: String?)

data class AdminAsyncJobPayload(val jobType: AdminJobType, val requestedBy: String) : Serializable
