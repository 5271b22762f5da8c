/*
 * Lets a super admin queue an admin job of a given type with a GET request. The endpoint returns
 * straight away with the job's id instead of waiting for a result. The super-admin check runs on
 * the authenticationService bean before the method body.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import io.ralraro.insights.backend.internal.models.dtos.response.ScheduleAdminJobResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.AdminJobController")
class AdminJobController(private val adminJobService: AdminAsyncJobScheduler) {
    @PreAuthorize("@authenticationService.isSuperAdmin(authentication)")
    @GetMapping("/api/admin/jobs")
    fun scheduleAdminJob(
        @P("authentication") authentication: Authentication,
        @RequestParam("jobType") jobType: AdminJobType
    ): ResponseEntity<ScheduleAdminJobResponse> {
        // The cast assumes the authenticated principal is an InsightsUserDetails; any other
        // principal type throws ClassCastException.
        val userDetails = authentication.principal as InsightsUserDetails
        // The caller's email goes to the scheduler together with the job type.
        val jobId = adminJobService.enqueue(jobType, userDetails.email)
        // The reply is 202 Accepted and carries the id returned by enqueue and the requested type,
        // not the job's outcome.
        return ResponseEntity.accepted()
            .body(ScheduleAdminJobResponse(jobId, jobType))
    }
}
