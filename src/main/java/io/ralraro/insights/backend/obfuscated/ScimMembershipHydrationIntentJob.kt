/*
 * Runs a recurring scheduler task that takes a batch of organization ids with pending membership
 * hydration intents, hydrates each one in turn and logs a summary of the run. The bean method
 * registers the task, and every execution calls processIntents with the configured batch size and
 * maximum wait. Per-organization failures are logged and handed to the failure notifier, so one
 * failing organization does not stop the rest of the batch.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.time.Duration
import java.time.Instant

@Component
class ScimMembershipHydrationIntentJob(
    private val intentService: ScimMembershipIntentService,
    private val membershipHydrator: ScimMembershipHydrator,
    private val failureNotifier: ScimFailureNotifier
) {
    private val log = LoggerFactory.getLogger(javaClass)

    @Bean
    fun scimMembershipHydrationIntentProcessorRecurringTask(
        @Value("\${jobs.scim-membership-hydration-intent-processor.interval:PT5S}") interval: String,
        @Value("\${jobs.scim-membership-hydration-intent-processor.batch-size:50}") batchSize: Int,
        @Value("\${jobs.scim-membership-hydration-intent-processor.max-wait:PT2M}") maxWait: String
    ): RecurringTask<Void> {
        // Fixed delay times the next run from the end of the previous one. An interval that is not
        // ISO-8601, such as 5s instead of PT5S, makes Duration.parse throw when the bean is
        // created.
        return Tasks.recurring(TASK_NAME, Schedules.fixedDelay(Duration.parse(interval)))
            .execute { _, _ -> processIntents(batchSize, maxWait) }
    }

    private fun processIntents(batchSize: Int, maxWait: String) {
        val startedAt = Instant.now()
        // maxWait is parsed on every run, not at startup, so a malformed value fails each
        // execution rather than bean creation.
        val maxWaitDuration = Duration.parse(maxWait)
        val pendingOrgIds = intentService.fetchPendingOrgIds(
            batchSize = batchSize,
            now = startedAt,
            maxWait = maxWaitDuration
        )
        if (pendingOrgIds.isEmpty()) return

        var processedIntentCount = 0
        var failedIntentCount = 0
        var processedMemberships = 0
        var updatedMemberships = 0

        val startedAtMillis = System.currentTimeMillis()
        pendingOrgIds.forEach { orgId ->
            try {
                // A null result counts as neither processed nor failed, so processedIntentCount
                // plus failedIntentCount can be less than pendingOrgIds.size.
                membershipHydrator.hydrate(orgId)?.let { result ->
                    processedIntentCount += 1
                    processedMemberships += result.processedMemberships
                    updatedMemberships += result.updatedMemberships
                }
            } catch (error: Exception) {
                failedIntentCount += 1
                log.error("Failed to process SCIM hydration intent orgId={}", orgId, error)
                // The notifier call has its own catch, so a notification failure is only logged
                // and the loop still moves on to the next organization.
                try {
                    failureNotifier.notifyFailure(orgId, error)
                } catch (notifyError: Exception) {
                    log.error("Failed to schedule SCIM hydration failure notification orgId={}", orgId, notifyError)
                }
            }
        }
        val durationMs = System.currentTimeMillis() - startedAtMillis
        log.info(
            "SCIM hydration intent processor run pendingOrgCount={} processedIntentCount={} failedIntentCount={} processedMemberships={} updatedMemberships={} durationMs={}",
            pendingOrgIds.size,
            processedIntentCount,
            failedIntentCount,
            processedMemberships,
            updatedMemberships,
            durationMs
        )
    }

    companion object {
        const val TASK_NAME = "scim-membership-hydration-intent-processor-job"
    }
}
