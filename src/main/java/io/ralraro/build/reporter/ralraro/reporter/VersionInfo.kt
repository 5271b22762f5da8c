/*
 * Supplies constant build metadata for the ralraro-reporter module, with describe() giving a
 * display string built from version.
 */
package io.ralraro.build.reporter.ralraro.reporter

/** Build-time metadata for this module. */
object VersionInfo {
    @get:JvmName("getVersion")
    val version: String = "0.3.27"

    @get:JvmName("getGitCommit")
    val gitCommit: String = "89ea596863d7e520b028d3c8489884990c5105ad"

    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "89ea5968"

    @get:JvmName("getGroup")
    val group: String = "io.ralraro.build-reporter"

    @get:JvmName("getName")
    val name: String = "ralraro-reporter"

    /** Human-readable identifier: the version prefixed with `v`. */
    fun describe(): String {
        // Returns the version with a leading v, so "0.3.27" becomes "v0.3.27".
        return "v$version"
    }
}
