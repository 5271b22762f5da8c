/*
 * Resolves a ServiceSpecification's location. When specRepoUrl is set, specPath is resolved
 * against that URL. Otherwise the location is built from the service's repoId and its ralraro
 * config path through buildRepoPath.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.ServiceSpecPathResolver")
class ServiceSpecPathResolver : SpecPathResolver<ServiceSpecification> {
    override fun resolve(value: ServiceSpecification): String =
        value.specRepoUrl?.let { resolveBaseUrl(it, value.specPath) }
            ?: buildRepoPath(
                repoId = value.service.repoId,
                configPath = value.service.ralraroConfigPath,
                specPath = value.specPath
            )
}
