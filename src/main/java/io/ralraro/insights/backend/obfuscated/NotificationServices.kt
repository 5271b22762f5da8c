/*
 * Mail sent through SMTP (spring.mail.*) and the admin jobs that AdminAsyncJobScheduler runs.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.PageRequest
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.stereotype.Service

/**
 * Sends plain-text mail through the injected JavaMailSender, always from the address bound to
 * app.mail-from, and every other method here builds a subject and body and hands them to send.
 */
@Service
class EmailNotifier(
    private val mailSender: JavaMailSender,
    @Value("\${app.mail-from}") private val from: String,
) {
    /**
     * Builds one message with a single recipient on each call; nothing here catches errors from
     * the mail sender, so a failed delivery reaches the caller.
     */
    fun send(to: String, subject: String, body: String) {
        mailSender.send(SimpleMailMessage().also {
            it.from = from
            it.setTo(to)
            it.subject = subject
            it.text = body
        })
    }

    /**
     * Sends at once rather than queuing anything, and the subject carries the threshold
     * percentage, so an organisation at a threshold of 80 gets the subject "<name>: seat usage at
     * 80%".
     */
    fun scheduleSeatCountEmail(usage: ThresholdReportingService.SeatCountUsage, to: String) = send(
        to, "${usage.organizationName}: seat usage at ${usage.thresholdPercentage}%",
        "Your organization ${usage.organizationName} uses ${usage.usedSeatCount} of ${usage.purchasedSeatCount} purchased seats. " +
            "Manage your seats at ${usage.insightsServerUrl}",
    )

    /**
     * Needs only the organisation name and carries no counts or percentage.
     */
    fun sendFallbackEmail(orgName: String, to: String) =
        send(to, "$orgName: seat usage", "Your organization $orgName is close to its purchased seat count.")

    /**
     * Works like the seat e-mail, but reports the build run count against ciDailyRunLimit.
     */
    fun scheduleServiceBuildEmail(usage: ThresholdReportingService.ServiceBuildUsage, to: String) = send(
        to, "${usage.organizationName}: CI runs at ${usage.thresholdPercentage}%",
        "Your organization ${usage.organizationName} ran ${usage.buildRunCount} builds in the last day, " +
            "against a daily limit of ${usage.ciDailyRunLimit}. See ${usage.insightsServerUrl}",
    )

    fun sendServiceBuildFallbackEmail(orgName: String, to: String) =
        send(to, "$orgName: CI runs", "Your organization $orgName is close to its daily CI run limit.")
}

@Service
class AdminJobService(
    private val auditService: AuditService,
    private val reconciliationService: ScimMembershipReconciliationService,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceBuildHandler: ServiceBuildHandler,
) {
    /**
     * Because the when is the function's value, Kotlin requires every job type to be handled, so a
     * new job type will not compile until it is mapped here.
     */
    fun runAdminJob(jobType: AdminJobType) = when (jobType) {
        AdminJobType.EXPORT_AUDIT_LOGS -> auditService.exportAuditLogs()
        AdminJobType.RECONCILE_SCIM_MEMBERSHIPS -> reconciliationService.reconcile()
        // Takes only the first page of pending builds, at most 100 per call, and processes them
        // one by one; any further pending builds are left for a later call.
        AdminJobType.PROCESS_SERVICE_BUILDS ->
            serviceBuildRepository.findPendingBuilds(PageRequest.of(0, 100)).forEach { serviceBuildHandler.process(it) }
    }
}
