/*
 * Exposes fixed build metadata for the api-client module as constant literals, and describe()
 * turns the version into a display string.
 */
package io.ralraro.build.reporter.api.client

/** Build-time metadata for this module. */
object VersionInfo {
    @get:JvmName("getVersion")
    val version: String = "0.3.27"

    @get:JvmName("getGitCommit")
    val gitCommit: String = "89ea596863d7e520b028d3c8489884990c5105ad"

    /**
     * Holds the first eight characters of gitCommit as a separate literal, so the two must be
     * updated together.
     */
    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "89ea5968"

    @get:JvmName("getGroup")
    val group: String = "io.ralraro.build-reporter"

    @get:JvmName("getName")
    val name: String = "api-client"

    /** Human-readable identifier: the version prefixed with `v`. */
    fun describe(): String {
        return "v$version"
    }
}
