/*
 * Turns a value of type T into a spec location string. Its default helpers either resolve a spec
 * path against a base URL, or build a path relative to the process working directory with a
 * repository id prefix.
 */
package io.ralraro.insights.backend.obfuscated

import java.net.URI
import java.nio.file.Paths

interface SpecPathResolver<in T> {
    fun resolve(value: T): String

    /**
     * A trailing slash is added so that URI.resolve treats the last base segment as a directory;
     * without it, a base ending in "/specs" would have "specs" replaced by the spec path.
     */
    fun resolveBaseUrl(
        baseUrl: String,
        specPath: String
    ): String = resolveUri(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/", specPath)

    fun resolveUri(
        baseUrl: String,
        path: String
    ): String = URI(baseUrl).resolve(normalizePath(path)).toString()

    // Spec location relative to the working directory, prefixed with the repository id
    fun buildRepoPath(
        repoId: String,
        configPath: String,
        specPath: String
    ): String {
        val cwd = Paths.get(System.getProperty("user.dir"))
        // specPath is resolved against the folder holding the config file and made absolute, so
        // that relativize compares it with the absolute working directory.
        val absolutePath = Paths.get(configPath).parent.resolve(specPath).toAbsolutePath()

        return "$repoId:${
            normalizePath(
                cwd.relativize(absolutePath).toString()
            )
        }"
    }

    fun normalizePath(path: String): String = path.replace('\\', '/')
}
