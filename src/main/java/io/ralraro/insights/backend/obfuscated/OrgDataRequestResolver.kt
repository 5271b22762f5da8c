/*
 * Turns the query parameters orgId, branch, startDate and endDate of a Spring MVC request into an
 * OrgDataRequest handler argument. supportsParameter claims only parameters whose declared type is
 * exactly OrgDataRequest. resolveArgument then checks that the required values are present, parses
 * both dates as ISO zoned date-times, and checks their order and span. Every problem found is
 * reported together in one InviteValidationException, so an OrgDataRequest is built only when all
 * checks pass.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.request.OrgDataRequest
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.core.MethodParameter
import org.springframework.stereotype.Component
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

@Component
@Qualifier("ralraro.OrgDataRequestResolver")
class OrgDataRequestResolver : HandlerMethodArgumentResolver {
    override fun supportsParameter(parameter: MethodParameter): Boolean {
        return parameter.parameterType == OrgDataRequest::class.java;
    }

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): Any {
        // Errors are collected instead of thrown at once, so the caller sees every problem in one
        // message joined with "; ".
        val errors = mutableListOf<String>()

        val orgId = webRequest.getParameter("orgId")
        val branch = webRequest.getParameter("branch")
        val startDate = webRequest.getParameter("startDate")
        val endDate = webRequest.getParameter("endDate")

        if(orgId.isNullOrBlank()) {
            errors.add("Query parameter orgId is required")
        }

        if(startDate.isNullOrBlank()) {
            errors.add("Query parameter startDate is required")
        }

        if(endDate.isNullOrBlank()) {
            errors.add("Query parameter endDate is required")
        }

        var startTime: ZonedDateTime? = null
        var endTime: ZonedDateTime? = null

        // A blank value is not parsed because it already has a "required" error, so one missing
        // date gives one message, not two.
        if(!startDate.isNullOrBlank()) {
            try {
                startTime = ZonedDateTime.parse(startDate)
            } catch(e: DateTimeParseException) {
                errors.add("startDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
            }
        }

        if(!endDate.isNullOrBlank()) {
            try {
                endTime = ZonedDateTime.parse(endDate)
            } catch(e: DateTimeParseException) {
                errors.add("endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)")
            }
        }

        // The order and span checks run only when both dates parsed; if either failed, only its
        // format error is reported.
        if (startTime != null && endTime != null) {
            if (!startTime.isBefore(endTime)) {
                errors.add("endDate must be after startDate")
            }

            // Whole 24-hour days between the instants, with the remainder dropped. For example,
            // 2025-01-01T00:00Z to 2025-04-01T12:00Z counts as 90 and passes, while
            // 2025-04-02T00:00Z counts as 91 and is rejected.
            val daysBetween = ChronoUnit.DAYS.between(startTime.toInstant(), endTime.toInstant())
            if(daysBetween > 90L) {
                errors.add("Date range cannot exceed 90 days")
            }
        }

        if(errors.isNotEmpty()) {
            throw InviteValidationException(errors.joinToString("; "))
        }

        // The !! assertions cannot fail here, because an empty error list means orgId was
        // non-blank and both times parsed; branch is optional and may be null.
        return OrgDataRequest(
            organizationId = orgId!!,
            from = startTime!!,
            to = endTime!!,
            branch = branch
        )

    }
}
