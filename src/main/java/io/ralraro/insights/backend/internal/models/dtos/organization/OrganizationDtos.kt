/*
 * Bodies of the organisation endpoints.
 */
package io.ralraro.insights.backend.internal.models.dtos.organization

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role

data class OrgInfo(val id: String, val name: String)

data class OrgDetails(val id: String, val name: String, val minCoverageThreshold: Int, val maxMissedEndpointsThreshold: Int)

/**
 * Organisation details together with its licence settings. The licence fields are nullable, so the
 * body can be sent while they are unset.
 */
data class OrgDetailsWithLicenseConfig(
    val id: String,
    val name: String,
    val minCoverageThreshold: Int,
    val maxMissedEndpointsThreshold: Int,
    val seatCountUsageThresholdPercentages: List<Int>,
    val seatCount: Long?,
    val ciDailyRunLimit: Int?,
    val licenseEndDate: String?,
    val licenseType: String?,
)

data class OrgUser(val id: String, val email: String, val role: Role, val identityType: IdentityType)

data class OrgWithUsers(val id: String, val name: String, val users: List<OrgUser>)

/**
 * Only the organisation name and the user email are required; orgAdminEmail defaults to null.
 */
data class OrgCreateRequestBody(val name: String, val userEmail: String, val orgAdminEmail: String? = null)

/**
 * Every field defaults to null, so a client can send only the fields it changes and leave the rest
 * out of the body.
 */
data class OrgUpdateRequestBody(
    val name: String? = null,
    val minCoverageThreshold: Int? = null,
    val maxMissedEndpointsThreshold: Int? = null,
    val seatCountUsageThresholdPercentages: List<Int>? = null,
)

data class BulkRemoveUsersRequest(val userIds: List<String>)

/**
 * One target role applies to all listed ids; the response below reports how many changed, stayed
 * as they were or were skipped.
 */
data class BulkUpdateUserRolesRequest(val userIds: List<String>, val targetRole: Role)

/**
 * Tally of a bulk role change. The error messages travel alongside the counts rather than being
 * attached to individual ids.
 */
data class BulkUpdateUserRolesResponse(val requested: Int, val updated: Int, val unchanged: Int, val skipped: Int, val errors: List<String>)

data class InviteUsersRequest(val emails: List<String>)

/**
 * Counts only. The per-address outcome that PasswordService.inviteUsers returns is not carried, so
 * a client cannot tell which address failed.
 */
data class InviteUsersResponse(val invited: Int, val alreadyInOrg: Int, val failed: Int)
