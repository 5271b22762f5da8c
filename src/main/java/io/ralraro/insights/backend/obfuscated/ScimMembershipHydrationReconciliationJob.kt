/*
 * Registers a recurring scheduler task that calls the reconciliation service at a fixed delay,
 * thirty minutes unless configured otherwise. Nothing here catches exceptions from reconcile, so
 * they reach the scheduler.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.time.Duration

@Component
class ScimMembershipHydrationReconciliationJob(
    private val reconciliationService: ScimMembershipReconciliationService
) {
    @Bean
    fun scimMembershipHydrationReconciliationRecurringTask(
        @Value("\${jobs.scim-membership-hydration-reconciliation.interval:PT30M}") interval: String
    ): RecurringTask<Void> {
        return Tasks.recurring(TASK_NAME, Schedules.fixedDelay(Duration.parse(interval)))
            .execute { _, _ -> reconciliationService.reconcile() }
    }

    companion object {
        /**
         * The scheduler identifies this task by this name, so renaming it makes the scheduler
         * treat it as a different task.
         */
        const val TASK_NAME = "scim-membership-hydration-reconciliation-job"
    }
}
