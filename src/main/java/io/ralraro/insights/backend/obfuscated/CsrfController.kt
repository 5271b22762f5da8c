/*
 * Serves the CSRF token to clients along with the time at which the current HTTP session would
 * lapse if left idle.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.http.HttpServletRequest
import org.joda.time.DateTime
import org.joda.time.Duration
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@Qualifier("ralraro.CsrfController")
@RestController
@RequestMapping("/api/csrf")
class CsrfController {

    @GetMapping("/token")
    fun getToken(csrfToken: CsrfToken, request: HttpServletRequest): Map<String, Any> {
        // Expiry is last access plus the idle limit in seconds. For example, a last access at
        // 10:00:00 with maxInactiveInterval 1800 gives 10:30:00. request.session creates a session
        // if none exists yet.
        val expiryTime =
            DateTime(request.session.lastAccessedTime).plus(Duration.standardSeconds(request.session.maxInactiveInterval.toLong()))
        return mapOf("token" to csrfToken.token, "expiryTime" to expiryTime)
    }
}
