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
        // The config path is made absolute first, so that a bare file name has the working directory
        // as its folder; specPath is resolved against that folder, and relativize compares the
        // result with the absolute working directory.
        val absolutePath = Paths.get(configPath).toAbsolutePath().parent.resolve(specPath)

        return "$repoId:${
            normalizePath(
                cwd.relativize(absolutePath).toString()
            )
        }"
    }

    fun normalizePath(path: String): String = path.replace('\\', '/')
}
