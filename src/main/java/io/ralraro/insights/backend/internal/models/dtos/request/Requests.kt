/*
 * Request bodies and parameters: sign-in, registration, organisation data ranges and admin job types.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import java.time.ZonedDateTime

data class LoginRequest(val email: String = "", val password: String = "")

data class RegisterRequest(val email: String = "", val password: String = "")

data class OrgDataRequest(val organizationId: String, val from: ZonedDateTime, val to: ZonedDateTime, val branch: String?)

/** Jobs a super admin can queue through /api/admin/jobs. */
enum class AdminJobType { EXPORT_AUDIT_LOGS, RECONCILE_SCIM_MEMBERSHIPS, PROCESS_SERVICE_BUILDS }
