/*
 * Stand-in for the build reporter library's CTRF build report, which is not served here: the
 * parts that the ingestion path reads.
 */
package io.ralraro.reporter.internal.dto.ctrf

import com.fasterxml.jackson.databind.JsonNode
import org.joda.time.DateTime

data class CtrfBuildReport(
    val orgId: String = "",
    val repoId: String = "",
    val repo: String = "",
    val repoUrl: String = "",
    val branchName: String = "",
    val createdAt: DateTime? = null,
    val ralraroConfigPath: String = "",
    val ralraroCentralRepoReport: JsonNode? = null,
    val ralraroCoverage: JsonNode? = null,
    val ralraroStubUsage: JsonNode? = null,
    val ralraroConfig: JsonNode? = null,
    val metadata: JsonNode? = null,
    val publisher: JsonNode? = null,
)
