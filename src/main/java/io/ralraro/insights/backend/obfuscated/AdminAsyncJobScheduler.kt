/*
 * Runs admin jobs asynchronously through the db-scheduler library. enqueue schedules a one-off
 * instance of the "admin-async-job" task, due immediately, with a random id and a payload holding
 * the job type and the requester. The adminAsyncJobTask bean later executes that instance by
 * passing the job type to AdminJobService.runAdminJob. Both sides use the same taskDescriptor, so
 * the task name and payload type always match. The Scheduler is looked up only when enqueue is
 * called.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.CompletionHandler
import com.github.kagkarlsson.scheduler.task.FailureHandler
import com.github.kagkarlsson.scheduler.task.TaskDescriptor
import com.github.kagkarlsson.scheduler.task.helper.CustomTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import io.ralraro.insights.backend.internal.models.dtos.AdminAsyncJobPayload
import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.AdminAsyncJobScheduler")
class AdminAsyncJobScheduler(
    private val schedulerProvider: ObjectProvider<Scheduler>,
    private val jobService: AdminJobService
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    companion object {
        const val TASK_NAME = "admin-async-job"
    }

    /**
     * A failed run is retried up to 3 times, waiting at least one minute before the first retry,
     * with the wait growing exponentially after that.
     */
    private val retryFailureHandler: FailureHandler.MaxRetriesFailureHandler<AdminAsyncJobPayload> =
        FailureHandler.MaxRetriesFailureHandler(3, FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1, ChronoUnit.MINUTES)))

    private val taskDescriptor: TaskDescriptor<AdminAsyncJobPayload> = TaskDescriptor.of(TASK_NAME, AdminAsyncJobPayload::class.java)

    @Bean
    fun adminAsyncJobTask(): CustomTask<AdminAsyncJobPayload> =
        Tasks.custom(taskDescriptor)
            .onFailure(retryFailureHandler)
            .execute { instance, _ ->
                jobService.runAdminJob(instance.data.jobType)
                // On success the execution record is removed, so a finished job is neither kept
                // nor run again.
                CompletionHandler.OnCompleteRemove()
            }

    fun enqueue(jobType: AdminJobType, requestedBy: String): String {
        // ifAvailable yields null when no Scheduler bean exists; enqueue then throws rather than
        // silently dropping the job.
        val scheduler = schedulerProvider.ifAvailable
            ?: throw IllegalStateException("Scheduler is not available")
        // A fresh UUID keeps each instance id distinct, and it is returned so the caller can refer
        // to this job.
        val id = UUID.randomUUID().toString()
        scheduler.schedule(taskDescriptor.instance(id).data(AdminAsyncJobPayload(jobType, requestedBy)).scheduledTo(Instant.now()))
        logger.info("Scheduled admin async job id={} type={} requestedBy={}", id, jobType, requestedBy)
        return id
    }
}
