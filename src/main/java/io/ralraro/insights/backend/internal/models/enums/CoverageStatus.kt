/*
 * Coverage states; value is the text that ServiceBuildHandler stores as an operation's
 * coverageStatus.
 */
package io.ralraro.insights.backend.internal.models.enums

enum class CoverageStatus(val value: String) {
    COVERED("covered"),
    NOT_COVERED("not covered"),
    MISSING_IN_SPEC("missing in spec"),
}
