/*
 * Builds the Spring Security filter chain and the handlers for each way a user signs in or out:
 * JSON password login, SAML and OIDC. The pre-authentication filter and the JSON login filter sit
 * at the username/password filter position, and session, CSRF, header, URL-authorization,
 * exception and logout settings are added by one configure method each. Login and logout outcomes
 * become HTTP responses plus audit records written per organization through the audit service. The
 * handlers share the user and organization lookup services and the error response writer. The
 * configured demo organization id opens some reads without a login.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginFailedAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginSuccessAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthMethod
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LoginConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LogoutConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.logout.HeaderWriterLogoutHandler
import org.springframework.security.web.csrf.CsrfException
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository
import org.springframework.security.web.header.writers.ClearSiteDataHeaderWriter
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter
import org.springframework.security.web.header.writers.StaticHeadersWriter
import org.springframework.security.web.util.matcher.RequestMatcher

/**
 * Every collaborator is injected through the constructor. demoOrgId comes from the app.demo-org-id
 * property and is used twice: in a literal path pattern in configureAuthorization and in the
 * query-parameter check of isDemoOrgReadRequest.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true)
@Qualifier("ralraro.SecurityConfig")
class SecurityConfig(
    private val errorResponseWriter: ErrorResponseWriter,
    private val samlSuccessHandler: SamlLoginSuccessHandler,
    private val oidcSuccessHandler: OidcLoginSuccessHandler,
    private val environment: Environment,
    private val userDetailsService: UserDetailsService,
    private val objectMapper: ObjectMapper,
    private val auditService: AuditService,
    private val userLookupService: PasswordService,
    private val organizationLookupService: OrganizationService,
    private val preAuthenticationFilter: PreAuthenticationFilter,
    private val relyingPartyRegistrationRepository: RelyingPartyRegistrationRepository,
    private val clientRegistrationRepository: ClientRegistrationRepository,
    @Value("\${app.demo-org-id}") private val demoOrgId: String
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * preAuthenticationFilter is added before UsernamePasswordAuthenticationFilter, and the JSON
     * filter takes that filter's own slot, so the pre-authentication filter runs first on each
     * request. LoginAuthenticationConfigurer wraps the same JSON filter instance, and its success
     * and failure handlers come from jsonLoginCustomizer. Each configure method receives its
     * configurer by method reference, and build() returns the finished chain.
     */
    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        jsonAuthenticationFilter: JsonLoginAuthenticationFilter
    ): SecurityFilterChain =
        http
            .addFilterBefore(preAuthenticationFilter, UsernamePasswordAuthenticationFilter::class.java)
            .addFilterAt(jsonAuthenticationFilter, UsernamePasswordAuthenticationFilter::class.java)
            .with(LoginAuthenticationConfigurer(jsonAuthenticationFilter), jsonLoginCustomizer())
            .sessionManagement(::configureSessionManagement)
            .csrf(::configureCsrf)
            .headers(::configureHeaders)
            .authorizeHttpRequests(::configureAuthorization)
            .saml2Login(::configureSaml2Login)
            .oauth2Login(::configureOAuth2Login)
            .saml2Logout(::configureSaml2Logout)
            .exceptionHandling(::configureExceptionHandling)
            .userDetailsService(userDetailsService)
            .logout(::configureLogout)
            .build()

    /**
     * Returns configureJsonLogin as a function value so that it fits the customizer parameter of
     * HttpSecurity.with.
     */
    private fun jsonLoginCustomizer(): (LoginAuthenticationConfigurer<HttpSecurity>) -> Unit {
        return ::configureJsonLogin
    }

    /**
     * SAML single logout is served at its own URL, /logout/saml2, which is separate from the JSON
     * logout URL set in configureLogout.
     */
    private fun configureSaml2Logout(configurer: Saml2LogoutConfigurer<HttpSecurity>) {
        configurer.logoutUrl("/logout/saml2")
    }

    /**
     * A SAML failure goes through handleSamlLoginFailure, which tags it as AuthMethod.SAML. A
     * success goes to the injected samlSuccessHandler, and relying-party registrations come from
     * the injected repository.
     */
    private fun configureSaml2Login(configurer: Saml2LoginConfigurer<HttpSecurity>) {
        configurer
            .failureHandler { request, response, e ->
                handleSamlLoginFailure(request, response, e)
            }.successHandler(samlSuccessHandler)
            .relyingPartyRegistrationRepository(relyingPartyRegistrationRepository)
    }

    /**
     * Mirrors the SAML setup for OIDC: a failure is tagged AuthMethod.OIDC, a success goes to
     * oidcSuccessHandler, and clients come from the injected registration repository.
     */
    private fun configureOAuth2Login(configurer: OAuth2LoginConfigurer<HttpSecurity>) {
        configurer.failureHandler { request, response, e -> handleOidcLoginFailure(request, response, e) }
            .successHandler(oidcSuccessHandler)
            .clientRegistrationRepository(clientRegistrationRepository)
    }

    // The registration id is the last path segment of the login callback URI.
    private fun extractRegistrationId(request: HttpServletRequest): String? {
        // For example, ".../sso/acme" gives "acme". A URI that ends in "/" or has no "/" at all
        // gives "", which takeIf turns into null.
        return request.requestURI
            ?.substringAfterLast('/', "")
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Always answers with the error response built from e. An AUTH_LOGIN_FAILED audit record is
     * written only when the URI yields a registration id and that id resolves to an organization,
     * because the record needs an organization to belong to.
     */
    private fun handleLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AuthenticationException,
        authMethod: AuthMethod,
    ) {
        val registrationId = extractRegistrationId(request)
        // Without a registration id there is no organization to record against, so the failure is
        // only logged and answered.
        if (registrationId == null) {
            logger.warn(
                "[{} authentication] Login failure without registrationId requestUri={} sourceIp={} error={}",
                authMethod,
                request.requestURI,
                ClientIpResolver.resolve(request),
                e.message,
            )
            return errorResponseWriter.write(response, ErrorResponse.fromAuthException(e))
        }
        // The registration id is used directly as the organization id. Any exception from the
        // lookup counts as an unknown registration; only the login error's message is logged, not
        // the lookup error itself.
        val organization = try {
            organizationLookupService.findOrganizationById(registrationId)
        } catch (lookupError: Exception) {
            logger.warn(
                "[{} authentication] Login failure with unknown registrationId={} requestUri={} sourceIp={} error={}",
                authMethod,
                registrationId,
                request.requestURI,
                ClientIpResolver.resolve(request),
                e.message,
            )
            return errorResponseWriter.write(response, ErrorResponse.fromAuthException(e))
        }
        logger.warn(
            "[{} authentication] Login failure registrationId={} sourceIp={} error={}",
            authMethod,
            registrationId,
            ClientIpResolver.resolve(request),
            e.message,
        )
        // If no attempted email is stored, the summary reads, for example, "<method> login failed
        // for unknown user" and the actor is the system actor. Otherwise the actor is an
        // unauthenticated user carrying that email.
        val attemptedEmail = LoginRequestAttributes.loginEmail(request)
        val summary = "$authMethod login failed for ${attemptedEmail ?: "unknown user"}"
        val actor = attemptedEmail
            ?.let { AuditActor.unauthenticatedUser(it) }
            ?: AuditActor.system()
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.AUTH_LOGIN_FAILED,
                severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_FAILED),
                description = summary,
                actor = actor,
                target = AuditTarget.organization(organization),
                details = AuthLoginFailedAuditDetails(
                    reason = e.message,
                    authMethod = authMethod,
                    registrationId = registrationId,
                    exceptionStackTrace = e.stackTraceToString(),
                ),
            ),
        )
        // The stored login attributes are cleared only on this path; the two early returns above
        // leave them set.
        LoginRequestAttributes.clear(request)
        errorResponseWriter.write(response, ErrorResponse.fromAuthException(e))
    }

    /**
     * The entry point handles unauthenticated access to protected URLs. The access-denied handler
     * handles authenticated requests that are refused, including CSRF rejections.
     */
    private fun configureExceptionHandling(configurer: ExceptionHandlingConfigurer<HttpSecurity>) {
        configurer
            .authenticationEntryPoint { request, response, e ->
                handleAuthenticationEntryPoint(request, response, e)
            }
            .accessDeniedHandler { request, response, e ->
                handleAccessDenied(request, response, e)
            }
    }

    /**
     * With IF_REQUIRED, a session is created only when something needs one. Both the login and the
     * session-backed CSRF token repository do.
     */
    private fun configureSessionManagement(configurer: SessionManagementConfigurer<HttpSecurity>) {
        configurer
            .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
    }

    private fun configureAuthorization(registry: AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry) {
        registry
            .requestMatchers("/").permitAll()
            .requestMatchers(
                "/swagger-ui/**",
                "/v3/api-docs/**",
                "/v3/api-docs.yaml"
            ).permitAll()
            .requestMatchers("/actuator/**").permitAll()
            .requestMatchers("/api/auth/**").permitAll()
            .requestMatchers("/api/csrf/token").permitAll()
            .requestMatchers("/api/github-build-report").permitAll()
            .requestMatchers("/api/build-report").permitAll()
            .requestMatchers("/api/builds/reports").permitAll()
            .requestMatchers("/api/v1/*/audit-events/export.ndjson").permitAll()
            .requestMatchers("/api/contracts/operations").permitAll()
            .requestMatchers("/api/v2/contracts/operations").permitAll()
            .requestMatchers("/api/orgs/**/consume").permitAll()
            .requestMatchers("/api/orgs/**/consume/bulk").permitAll()
            .requestMatchers("/api/orgs/**/operation/consumers").permitAll()
            .requestMatchers("/api/orgs/**/license").permitAll()
            .requestMatchers("/api/orgs/**/licenses").permitAll()
            .requestMatchers("/api/invite/**").permitAll()
            .requestMatchers("/api/license/poll").permitAll()
            .requestMatchers("/api/orgs/{orgId}/licenses/status/{licenseId}").permitAll()
            .requestMatchers("/login/**").permitAll()
            .requestMatchers("/saml2/**").permitAll()
            .requestMatchers("/oauth2/authorization/**", "/login/oauth2/code/**").permitAll()
            .requestMatchers("/dashboard/**").permitAll()
            .requestMatchers("/favicon.ico").permitAll()
            .requestMatchers(RequestMatcher(this::isDemoOrgReadRequest)).permitAll()
            .requestMatchers("/api/orgs/$demoOrgId/**").permitAll()
            .requestMatchers("/api/runtime-config").permitAll()
            .requestMatchers("/api/jwt-supported-algorithms").permitAll()
            .requestMatchers(
                "/*/scim/v2/**",
            ).permitAll()
            .anyRequest().authenticated()
    }

    private fun configureCsrf(configurer: CsrfConfigurer<HttpSecurity>) {
        val requestHandler = CsrfTokenRequestAttributeHandler().apply {
            setCsrfRequestAttributeName("_csrf")
        }
        configurer
            .csrfTokenRepository(HttpSessionCsrfTokenRepository())
            .csrfTokenRequestHandler(requestHandler)
            .ignoringRequestMatchers(
                "/api/github-build-report",
                "/api/build-report",
                "/api/builds/reports",
                "/api/v1/*/audit-events/export.ndjson",
                "/api/orgs/**/consume",
                "/api/orgs/**/consume/bulk",
                "/api/orgs/**/licenses",
                "/api/orgs/**/licenses/status/**",
                "/api/orgs/**/operation/consumers",
                "/login/saml2/*",
                "/*/scim/v2/**",
            )
    }

    private fun configureHeaders(headers: HeadersConfigurer<HttpSecurity>) {
        val publicBaseUrl = environment.getProperty("app.public-base-url")!!

        logger.info("Enabling secure headers for production")
        val secureHeaders = listOf(
            StaticHeadersWriter("X-Content-Type-Options", "nosniff"),
            StaticHeadersWriter("X-XSS-Protection", "1; mode=block"),
            StaticHeadersWriter(
                "Content-Security-Policy",
                "default-src 'self'; script-src 'self' 'unsafe-eval' 'unsafe-inline'; object-src 'none'; img-src 'self' data:; style-src 'self' 'unsafe-inline';"
            )
        )

        if (!publicBaseUrl.startsWith("https://")) {
            headers.httpStrictTransportSecurity(::configureHsts)
        }
        headers
            .frameOptions(::configureFrameOptions)
            .referrerPolicy(::configureReferrerPolicy)
            .apply {
                secureHeaders.forEach { addHeaderWriter(it) }
            }
    }

    /**
     * The Referrer-Policy header is set to same-origin.
     */
    private fun configureReferrerPolicy(config: HeadersConfigurer<HttpSecurity>.ReferrerPolicyConfig) {
        config.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.SAME_ORIGIN)
    }

    /**
     * X-Frame-Options allows framing only by pages from the same origin.
     */
    private fun configureFrameOptions(config: HeadersConfigurer<HttpSecurity>.FrameOptionsConfig) {
        config.sameOrigin()
    }

    /**
     * The HSTS policy covers subdomains; maxAgeInSeconds takes the lifetime in seconds.
     */
    private fun configureHsts(config: HeadersConfigurer<HttpSecurity>.HstsConfig) {
        config.includeSubDomains(true)
            .maxAgeInSeconds(31536000)
    }

    /**
     * Exposes the AuthenticationManager assembled by Spring's AuthenticationConfiguration as a
     * bean so that other beans can inject it.
     */
    @Bean
    fun authenticationManager(authConfiguration: AuthenticationConfiguration): AuthenticationManager =
        authConfiguration.authenticationManager

    /**
     * A principal that is not an InsightsUserDetails, including a null authentication, leads to a
     * log line and a null user, and then no audit records. For a known user, the user is reloaded
     * by id and the memberships are reduced to distinct organizations, so that two memberships in
     * the same organization yield one AUTH_LOGOUT record. Every path ends with status 200 and the
     * body "{}".
     */
    private fun handleLogoutSuccess(
        httpServletRequest: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication?,
    ) {
        val user = authentication?.principal as? InsightsUserDetails ?: run {
            logger.info("Logout success without authenticated principal sourceIp={}", ClientIpResolver.resolve(httpServletRequest))
            null
        }
        val organizations = user?.let {
            userLookupService.findUserById(it.id)
                .memberships.map { membership ->
                    membership.organization
                }.distinctBy(Organization::id)
        }.orEmpty()

        if (user != null) {
            logger.info(
                "Logout success for userId={} email={} isViaSSO={} sourceIp={}",
                user.id,
                user.email,
                user.isViaSSO,
                ClientIpResolver.resolve(httpServletRequest),
            )
        }

        if (user != null) {
            organizations.forEach { organization ->
                auditService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.AUTH_LOGOUT,
                        severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGOUT),
                        description = "User ${user.email} logged out",
                        actor = AuditActor.user(user),
                        target = AuditTarget.organization(organization),
                        details = EmptyAuditEventDetails,
                    ),
                )
            }
        }
        response.status = 200
        response.contentType = "application/json"
        response.writer.write("{}")
    }

    /**
     * Logout is served at /api/auth/logout. The handlers run in the order added: a Clear-Site-Data
     * header for cookies and storage, then removal of the cookie named by app.cookie-name. That
     * property is required; a missing value throws during configuration.
     */
    private fun configureLogout(configurer: LogoutConfigurer<HttpSecurity>) {
        configurer
            .logoutUrl("/api/auth/logout")
            .addLogoutHandler(
                HeaderWriterLogoutHandler(
                    ClearSiteDataHeaderWriter(
                        ClearSiteDataHeaderWriter.Directive.COOKIES,
                        ClearSiteDataHeaderWriter.Directive.STORAGE
                    )
                )
            )
            .addLogoutHandler(CookieClearingLogoutHandler(environment.getProperty("app.cookie-name")!!))
            .logoutSuccessHandler { httpServletRequest, response, authentication ->
                handleLogoutSuccess(httpServletRequest, response, authentication)
            }
    }

    /**
     * The email comes from the request attribute under the JSON filter's LOGIN_EMAIL_ATTRIBUTE
     * key. An absent email or an unknown user yields an empty organization list, so no audit
     * records are written and only the 401 is sent. For a known user, one record is written per
     * distinct organization, with that organization's id in the registrationId field.
     */
    private fun handleJsonLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AuthenticationException,
    ) {
        val email = request.getAttribute(JsonLoginAuthenticationFilter.LOGIN_EMAIL_ATTRIBUTE) as? String
        val user = email?.let(userLookupService::findUserByEmail)
        val organizations = user?.memberships?.map(OrgMembership::organization)?.distinctBy(Organization::id).orEmpty()
        organizations.forEach { organization ->
            val summary = "Login failed for $email"
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.AUTH_LOGIN_FAILED,
                    severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_FAILED),
                    description = summary,
                    actor = AuditActor.user(user!!),
                    target = AuditTarget.organization(organization),
                    details = AuthLoginFailedAuditDetails(
                        reason = e.message,
                        authMethod = AuthMethod.PASSWORD,
                        registrationId = organization.id,
                        exceptionStackTrace = e.stackTraceToString(),
                    ),
                ),
            )
        }
        // The error body is serialized here with objectMapper and status 401, rather than through
        // errorResponseWriter as in the other failure handlers.
        response.status = 401
        response.contentType = "application/json"
        response.writer.write(objectMapper.writeValueAsString(ErrorResponse.fromAuthException(e)))
    }

    /**
     * The user is reloaded by id to get fresh memberships, and one AUTH_LOGIN_SUCCESS record is
     * written per distinct organization. The status is not set, so it keeps its default; the body
     * is the principal serialized with objectMapper.
     */
    private fun handleLoginSuccess(
        httpServletRequest: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        val details = authentication.principal as InsightsUserDetails
        val user = userLookupService.findUserById(details.id)
        val organizations = user.memberships.map { it.organization }.distinctBy(Organization::id)
        organizations.forEach { organization ->
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.AUTH_LOGIN_SUCCESS,
                    severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_SUCCESS),
                    description = "User ${details.email} logged in.",
                    actor = AuditActor.user(details),
                    target = AuditTarget.organization(organization),
                    details = AuthLoginSuccessAuditDetails(AuthMethod.PASSWORD),
                ),
            )
        }
        response.contentType = "application/json"
        response.writer.write(objectMapper.writeValueAsString(details))
    }

    /**
     * Attaches the JSON login failure and success handlers to the configurer that wraps the JSON
     * filter.
     */
    private fun configureJsonLogin(configurer: LoginAuthenticationConfigurer<HttpSecurity>) {
        configurer
            .failureHandler { request, response, e ->
                handleJsonLoginFailure(request, response, e)
            }
            .successHandler { httpServletRequest, response, authentication ->
                handleLoginSuccess(httpServletRequest, response, authentication)
            }
    }

    /**
     * Adapts the failure-handler signature and tags the attempt as SAML for the shared failure
     * logic.
     */
    private fun handleSamlLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AuthenticationException
    ) {
        handleLoginFailure(request, response, e, AuthMethod.SAML)
    }

    /**
     * Adapts the failure-handler signature and tags the attempt as OIDC for the shared failure
     * logic.
     */
    private fun handleOidcLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AuthenticationException
    ) {
        handleLoginFailure(request, response, e, AuthMethod.OIDC)
    }

    /**
     * Every unauthenticated request to a protected URL gets the error response built from e; there
     * is no redirect to a login page.
     */
    private fun handleAuthenticationEntryPoint(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AuthenticationException
    ) {
        errorResponseWriter.write(response, ErrorResponse.fromAuthException(e))
    }

    private fun handleAccessDenied(
        request: HttpServletRequest,
        response: HttpServletResponse,
        e: AccessDeniedException
    ) {
        // CsrfException is a subtype of AccessDeniedException, so a missing or invalid token gets
        // its own error body instead of the generic access-denied one.
        val errorResponse =
            when (e) {
                is CsrfException -> ErrorResponse.fromMissingOrInvalidCsrfToken(e)
                else -> ErrorResponse.fromAccessDeniedException(e)
            }
        errorResponseWriter.write(response, errorResponse)
    }

    // Only the demo organisation's read endpoints that take orgId as a query parameter
    private fun isDemoOrgReadRequest(request: HttpServletRequest): Boolean {
        val orgIdParam = request.getParameter("orgId")
        // The context path is stripped so the path checks below work when the app is deployed
        // under a servlet context path. For example, GET /api/builds/42?orgId=<demo id> passes,
        // while POST on the same URL, another orgId, or /api/buildsX fall through to later
        // matchers.
        val path = request.requestURI.removePrefix(request.contextPath)
        return orgIdParam == demoOrgId && request.method == "GET" &&
            (path == "/api/builds" || path.startsWith("/api/builds/") || path == "/api/centralRepo/latestBuild" || path == "/api/organizations/$demoOrgId/details")
    }
}
