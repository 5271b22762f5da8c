/*
 * Plugs the JSON login filter into Spring Security through the base authentication-filter
 * configurer, with /api/auth/login as the default processing URL. The base class calls
 * createLoginProcessingUrlMatcher to get the matcher that decides which requests the filter
 * handles.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.config.annotation.web.HttpSecurityBuilder
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer
import org.springframework.security.web.util.matcher.RequestMatcher

/**
 * Configurer class specifically for JSON login
 */
class LoginAuthenticationConfigurer<H : HttpSecurityBuilder<H>>(
    filter: JsonLoginAuthenticationFilter
) : AbstractAuthenticationFilterConfigurer<H, LoginAuthenticationConfigurer<H>, JsonLoginAuthenticationFilter>(
    filter, "/api/auth/login"
) {
    // Only POST requests to the login processing URL are matched
    override fun createLoginProcessingUrlMatcher(loginProcessingUrl: String?): RequestMatcher {
        return RequestMatcher { request -> matchesLoginRequest(loginProcessingUrl, request) }
    }

    /**
     * The servlet path must equal the processing URL exactly, so /api/auth/login/ with a trailing
     * slash, or a GET to the same path, is not matched and passes on down the filter chain.
     */
    private fun matchesLoginRequest(loginProcessingUrl: String?, request: HttpServletRequest): Boolean {
        return request.servletPath == loginProcessingUrl && request.method == "POST"
    }
}
