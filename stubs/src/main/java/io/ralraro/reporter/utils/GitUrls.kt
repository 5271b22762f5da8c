/*
 * Stand-in for the build reporter library's URL helper, which is not served here.
 */
package io.ralraro.reporter.utils

/** Drops credentials, a trailing ".git" and trailing slashes, and turns an scp-style git@host:path into https. */
fun cleanUpGitRepoUrl(url: String): String {
    var cleaned = url.trim()
    Regex("^git@([^:]+):(.*)$").matchEntire(cleaned)?.let { cleaned = "https://${it.groupValues[1]}/${it.groupValues[2]}" }
    cleaned = cleaned.replace(Regex("^(https?://)[^/@]+@"), "$1")
    return cleaned.removeSuffix("/").removeSuffix(".git").removeSuffix("/")
}
