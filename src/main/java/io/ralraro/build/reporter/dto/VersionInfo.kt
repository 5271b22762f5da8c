/*
 * Holds constant build metadata for the dto module; every value is a literal set at build time,
 * not read at runtime.
 */
package io.ralraro.build.reporter.dto

/** Build-time metadata for this module. */
object VersionInfo {
    /**
     * Pins the getter name that Java callers see to getVersion.
     */
    @get:JvmName("getVersion")
    val version: String = "0.3.27"

    @get:JvmName("getGitCommit")
    val gitCommit: String = "89ea596863d7e520b028d3c8489884990c5105ad"

    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "89ea5968"

    @get:JvmName("getGroup")
    val group: String = "io.ralraro.build-reporter"

    @get:JvmName("getName")
    val name: String = "dto"

    /** Human-readable identifier: the version prefixed with `v`. */
    fun describe(): String {
        // For version "0.3.27" this yields "v0.3.27".
        return "v$version"
    }
}
