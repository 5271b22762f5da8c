/*
 * Stand-in for an organisation's OIDC identity provider, a sign-in service that is not rebuilt. An
 * organisation whose identity config names http://localhost:8080/stub-idp/oidc as its issuer signs
 * in here: /authorize asks for the e-mail to sign in as, /approve hands a code back to the
 * program's callback, /token trades the code for an RS256 ID token, and /jwks publishes the key
 * that verifies it. It checks no password.
 */
package io.ralraro.stubs.idp

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import jakarta.servlet.http.HttpServletRequest
import java.net.URI
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.annotation.Order
import org.springframework.http.ResponseEntity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.web.SecurityFilterChain
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.util.HtmlUtils
import org.springframework.web.util.UriComponentsBuilder

@RestController
@RequestMapping("/stub-idp/oidc")
class OidcProviderStandIn {
    private val key = RSAKeyGenerator(2048).keyID("stand-in").generate()
    private val grants = ConcurrentHashMap<String, Map<String, String>>()

    @GetMapping("/authorize", produces = ["text/html"])
    fun authorize(@RequestParam params: Map<String, String>): String =
        params.entries.joinToString("", "<form action=\"approve\">", "<input name=\"email\"><button>Sign in</button></form>") {
            "<input type=\"hidden\" name=\"${HtmlUtils.htmlEscape(it.key)}\" value=\"${HtmlUtils.htmlEscape(it.value)}\">"
        }

    @GetMapping("/approve")
    fun approve(@RequestParam params: Map<String, String>): ResponseEntity<Void> {
        val code = UUID.randomUUID().toString()
        grants[code] = params
        val callback = UriComponentsBuilder.fromUriString(params.getValue("redirect_uri")).queryParam("code", code).queryParam("state", params["state"])
        return ResponseEntity.status(302).location(URI.create(callback.build().toUriString())).build()
    }

    @PostMapping("/token")
    fun token(@RequestParam("code") code: String, request: HttpServletRequest): ResponseEntity<Map<String, Any>> {
        val grant = grants.remove(code) ?: return ResponseEntity.badRequest().body(mapOf("error" to "invalid_grant"))
        val now = System.currentTimeMillis()
        val claims = JWTClaimsSet.Builder().issuer(request.requestURL.toString().removeSuffix("/token"))
            .subject(grant["email"]).audience(grant["client_id"]).claim("email", grant["email"]).claim("nonce", grant["nonce"])
            .issueTime(Date(now)).expirationTime(Date(now + 300_000)).build()
        val idToken = SignedJWT(JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.keyID).build(), claims).apply { sign(RSASSASigner(key)) }
        return ResponseEntity.ok(mapOf("access_token" to code, "token_type" to "Bearer", "expires_in" to 300, "scope" to "openid email", "id_token" to idToken.serialize()))
    }

    @GetMapping("/jwks")
    fun jwks(): Map<String, Any> = JWKSet(key.toPublicJWK()).toJSONObject()
}

/** The stand-in's own endpoints are open and take no CSRF token, like a provider's would. */
@Configuration
class IdentityProviderStandInSecurity {
    @Bean
    @Order(0)
    fun identityProviderStandInChain(http: HttpSecurity): SecurityFilterChain =
        http.securityMatcher("/stub-idp/**").authorizeHttpRequests { it.anyRequest().permitAll() }.csrf { it.disable() }.build()
}
