/*
 * A service's provided operation keys, split into the covered list and the not-covered list.
 */
package io.ralraro.insights.backend.internal.models.dtos.service

data class ServiceSnapshot(
    val repoId: String,
    val providedOperationKeys: List<String>,
    val coveredKeys: List<String>,
    val notCoveredKeys: List<String>,
)
