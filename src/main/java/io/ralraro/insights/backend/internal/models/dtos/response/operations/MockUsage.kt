/*
 * Mock usage per specification: where the specification lives, and each of its operations with a
 * call count.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

data class MockServiceSpecificationOperation(
    val operationKey: String,
    val operationName: String,
    val method: String,
    val responseCode: Int,
    val count: Int,
)

data class MockUsageResponse(
    val specId: String,
    val specRepoUrl: String?,
    val specBranch: String?,
    val specPath: String,
    val specType: String,
    val operations: List<MockServiceSpecificationOperation> = emptyList(),
    val stubUsageReport: Any? = null,
) {
    companion object {
        /**
         * Returns a placeholder with empty id, path and type, a null repo URL and branch, no
         * operations and no report.
         */
        fun emptyLegacyBuildResponse() = MockUsageResponse("", null, null, "", "")
    }
}
