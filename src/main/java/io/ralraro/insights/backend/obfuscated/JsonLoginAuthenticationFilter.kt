/*
 * Handles login at /api/auth/login by reading a JSON body into a LoginRequest and authenticating
 * its email and password through the authentication manager. The parent filter decides which
 * requests reach attemptAuthentication. It also handles the returned Authentication or any thrown
 * authentication exception.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.dtos.request.LoginRequest
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.jsonAuthenticationFilter")
class JsonLoginAuthenticationFilter(
    private val objectMapper: ObjectMapper,
    authenticationManager: AuthenticationManager,
) : AbstractAuthenticationProcessingFilter("/api/auth/login", authenticationManager) {
    override fun attemptAuthentication(request: HttpServletRequest, response: HttpServletResponse): Authentication? {
        // A request to the login path that is not POST is rejected with an exception instead of
        // being passed along the chain.
        if (request.method != "POST") {
            throw UnsupportedAuthMethodException("Authentication method not supported: ${request.method}")
        }

        val loginRequest: LoginRequest = objectMapper.readValue(request.inputStream, LoginRequest::class.java)
        // The email is stored on the request before authenticating, so success and failure
        // handlers can read it even when authentication fails.
        request.setAttribute(LOGIN_EMAIL_ATTRIBUTE, loginRequest.email)

        val authRequest = UsernamePasswordAuthenticationToken(loginRequest.email, loginRequest.password)
        return authenticationManager.authenticate(authRequest)
    }

    companion object {
        const val LOGIN_EMAIL_ATTRIBUTE = "LOGIN_EMAIL"
    }
}
