/*
 * Publishes front-end settings and the list of JWT signature algorithm names over two GET
 * endpoints. The values are injected once from Spring properties at construction. Both responses
 * carry the same public Cache-Control max-age, so browsers and shared caches may reuse them for
 * cacheSeconds.
 */
package io.ralraro.insights.backend.obfuscated

import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.CacheControl
import org.springframework.http.ResponseEntity
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.GlobalConfigController")
class RuntimeConfigController(
    @param:Value("\${app.google-tag-manager-token:}") private val googleTagManagerToken: String,
    @param:Value("\${app.demo-org-id}") private val demoOrgId: String,
    @param:Value("\${app.runtime-config.cache-seconds:3600}") private val cacheSeconds: Long
) {

    @GetMapping("/api/runtime-config")
    fun getRuntimeConfig(): ResponseEntity<Map<String, String>> {
        // googleTagManagerToken defaults to an empty string when unset. demoOrgId has no default,
        // so its property must be present for the bean to be created.
        val body = mapOf(
            "googleTagManagerToken" to googleTagManagerToken,
            "demoOrgId" to demoOrgId
        )
        // With the default of 3600 this yields "max-age=3600, public".
        val cacheControl = CacheControl.maxAge(cacheSeconds, TimeUnit.SECONDS).cachePublic()
        return ResponseEntity.ok().cacheControl(cacheControl).body(body)
    }

    @GetMapping("/api/jwt-supported-algorithms")
    fun getJwtSupportedAlgorithms(): ResponseEntity<Map<String, List<String>>> {
        val cacheControl = CacheControl.maxAge(cacheSeconds, TimeUnit.SECONDS).cachePublic()
        // Sorting by name keeps the list order stable, independent of enum declaration order.
        val algorithms = SignatureAlgorithm.entries.map { it.name }.sorted()
        return ResponseEntity.ok()
            .cacheControl(cacheControl)
            .body(mapOf("supportedAlgorithms" to algorithms))
    }
}
