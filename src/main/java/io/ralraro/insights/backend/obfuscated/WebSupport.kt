/*
 * Web helpers shared by the controllers and SecurityConfig: the program's exceptions and how they
 * are written as JSON errors, the client IP, the login e-mail kept on the request, JSON and date
 * conversion, and the organisation check of build ingestion.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.joda.time.DateTime
import org.springframework.core.MethodParameter
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.core.AuthenticationException
import org.springframework.stereotype.Component
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.filter.OncePerRequestFilter
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

class BadRequestException(message: String) : RuntimeException(message)

class InviteValidationException(message: String) : RuntimeException(message)

class InvalidLicenseException(message: String) : RuntimeException(message)

class OrganizationNotFoundException(message: String) : RuntimeException(message)

class UnsupportedAuthMethodException(message: String) : AuthenticationException(message)

/** Writes ErrorResponse bodies, both for the security handlers and for exceptions thrown by controllers. */
@RestControllerAdvice
class ErrorResponseWriter(private val objectMapper: ObjectMapper) {
    fun write(response: HttpServletResponse, error: ErrorResponse) {
        response.status = error.status
        response.contentType = "application/json"
        response.writer.write(objectMapper.writeValueAsString(error))
    }

    @ExceptionHandler(BadRequestException::class, InviteValidationException::class, IllegalArgumentException::class)
    fun badRequest(e: Exception) = respond(HttpStatus.BAD_REQUEST, e)

    @ExceptionHandler(InvalidLicenseException::class)
    fun unauthorized(e: Exception) = respond(HttpStatus.UNAUTHORIZED, e)

    @ExceptionHandler(OrganizationNotFoundException::class, NoSuchElementException::class, EmptyResultDataAccessException::class)
    fun notFound(e: Exception) = respond(HttpStatus.NOT_FOUND, e)

    private fun respond(status: HttpStatus, e: Exception) =
        ResponseEntity.status(status).body(ErrorResponse(status.value(), status.reasonPhrase, e.message))
}

object ClientIpResolver {
    /** The first address of X-Forwarded-For, else X-Real-Ip, else the socket address. */
    fun resolve(request: HttpServletRequest): String =
        request.getHeader("X-Forwarded-For")?.split(',')?.first()?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.getHeader("X-Real-Ip")?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.remoteAddr
}

/** The e-mail a user signs in with, kept in the session between check-email and the SSO callback. */
object LoginRequestAttributes {
    private const val ATTRIBUTE = JsonLoginAuthenticationFilter.LOGIN_EMAIL_ATTRIBUTE

    fun saveEmail(request: HttpServletRequest, email: String) {
        request.setAttribute(ATTRIBUTE, email)
        request.getSession(true).setAttribute(ATTRIBUTE, email)
    }

    fun loginEmail(request: HttpServletRequest): String? =
        request.getAttribute(ATTRIBUTE) as? String ?: request.getSession(false)?.getAttribute(ATTRIBUTE) as? String

    fun clear(request: HttpServletRequest) {
        request.removeAttribute(ATTRIBUTE)
        request.getSession(false)?.removeAttribute(ATTRIBUTE)
    }
}

/** Puts the login e-mail saved in the session back on each request, ahead of the sign-in filters. */
@Component
class PreAuthenticationFilter : OncePerRequestFilter() {
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        LoginRequestAttributes.loginEmail(request)?.let { request.setAttribute(JsonLoginAuthenticationFilter.LOGIN_EMAIL_ATTRIBUTE, it) }
        filterChain.doFilter(request, response)
    }
}

/** Resolves a String controller parameter named apiKey from the X-API-KEY header. */
@Component
class ApiKeyArgumentResolver : HandlerMethodArgumentResolver {
    override fun supportsParameter(parameter: MethodParameter): Boolean =
        parameter.parameterName == "apiKey" && parameter.parameterType == String::class.java

    override fun resolveArgument(parameter: MethodParameter, mavContainer: ModelAndViewContainer?, webRequest: NativeWebRequest, binderFactory: WebDataBinderFactory?): Any? =
        webRequest.getHeader("X-API-KEY")
}

object JsonConverter {
    fun toJson(value: Any?): String? = value?.let { JacksonConfig.getObjectMapper().writeValueAsString(it) }
}

object DateConverter {
    /** UTC wall-clock time of the instant; a missing instant means now. */
    fun toLocalDateTime(value: DateTime?): LocalDateTime =
        LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusNanos((value?.millis ?: System.currentTimeMillis()) * 1_000_000)
}

@Component
class OrgAccessChecker(private val organizationService: OrganizationService) {
    /** Builds are only taken for an organisation that exists. */
    fun checkOrg(orgId: String) {
        organizationService.getOrganization(orgId)
    }
}
