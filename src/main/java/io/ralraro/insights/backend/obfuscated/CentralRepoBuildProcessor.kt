/*
 * Turns a stored central repo build into central repo data and records the outcome on the build
 * itself. The build is marked completed or failed. save runs on both paths, so the status is
 * persisted either way.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import jakarta.transaction.Transactional
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.CentralRepoBuildProcessor")
class CentralRepoBuildProcessor(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val specificationRepository: CentralRepoRepository,
    private val centralRepoMapper: CentralRepoMapper
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional
    fun processBuild(build: CentralRepoBuild) {
        val startTime = System.currentTimeMillis()

        // Any exception is caught, so callers never see a failure. It shows only as the failed
        // state with its message, plus an error log with the elapsed time.
        try {
            val repo = centralRepoMapper.toCentralRepo(build)
            specificationRepository.storeCentralRepo(repo)

            build.markCompleted()

            logger.info("Processed central repo build id=${build.id} in ${System.currentTimeMillis() - startTime}ms")
        } catch (e: Exception) {
            build.markFailed(e.message)
            logger.error("Failed to process central repo build id=${build.id} in ${System.currentTimeMillis() - startTime}ms: ${e.message}")
        }

        centralRepoBuildRepository.save(build)
    }
}
