/*
 * Builds the lists of organizations whose license usage should be reported, with the admins to
 * address. Each pass reads the license configs active at a given instant and measures usage for
 * each organization. It asks the config whether its threshold is breached and pairs any breach
 * with the organization's admin emails. Two independent passes share this flow: one for seat
 * usage, and one for CI build runs over the previous 24 hours. Organizations that are not breached
 * or have no admin email are left out, and every record carries the configured server URL.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role

import java.net.URL

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * Checks whether organizations with active licenses have breached their thresholds
 * and collects the usages to report, addressed to the organization admins.
 * Supports SeatCount and ServiceBuildRuns (CI daily run).
 */
@Service
@Qualifier("ralraro.ThresholdReportingService")
class ThresholdReportingService(
    private val licenseConfigRepository: LicenseConfigRepository,
    private val seatUsageCalculator: LicenseService,
    private val orgMembershipRepository: OrgMembershipRepository,
    private val buildRunCounter: ServiceBuildRepository,
    private val serviceRunCounter: CentralRepoBuildRepository,
    @Value("\${ralraro.license.insights-server-url:http://localhost:8080}")
    private val insightsServerUrl: URL
) {
    /**
     * Snapshot of one organization's seat usage at report time. thresholdPercentage holds the
     * value the license config returned when reporting the breach.
     */
    data class SeatCountUsage(
        val purchasedSeatCount: Long,
        val usedSeatCount: Long,
        val thresholdPercentage: Long,
        val organizationId: String,
        val organizationName: String,
        val organizationEmails: List<String>,
        val insightsServerUrl: URL
    ) {
        companion object {
            /**
             * Takes the purchased seats from the license config and the id and name from its
             * organization. The used count, emails, URL and threshold come from the caller.
             */
            fun fromLicenseConfig(
                licenseConfig: OrgLicenseConfig,
                emails: List<String>,
                usedSeatCount: Long,
                insightsServerUrl: URL,
                thresholdPercentage: Long
            ): SeatCountUsage {
                val organization = licenseConfig.organization
                return SeatCountUsage(
                    purchasedSeatCount = licenseConfig.seatCount,
                    usedSeatCount = usedSeatCount,
                    thresholdPercentage = thresholdPercentage,
                    organizationId = organization.id,
                    organizationName = organization.name,
                    organizationEmails = emails,
                    insightsServerUrl = insightsServerUrl
                )
            }
        }
    }

    /**
     * Build-run counterpart of SeatCountUsage. ciDailyRunLimit comes from the license config,
     * while buildRunCount is the caller's 24-hour total.
     */
    data class ServiceBuildUsage(
        val thresholdPercentage: Long,
        val buildRunCount: Long,
        val organizationId: String,
        val organizationName: String,
        val organizationEmails: List<String>,
        val insightsServerUrl: URL,
        val ciDailyRunLimit: Int
    ) {
        companion object {
            fun fromLicenseConfig(
                licenseConfig: OrgLicenseConfig,
                emails: List<String>,
                buildRunCount: Long,
                insightsServerUrl: URL,
                thresholdPercentage: Long
            ): ServiceBuildUsage {
                val organization = licenseConfig.organization
                return ServiceBuildUsage(
                    thresholdPercentage = thresholdPercentage,
                    buildRunCount = buildRunCount,
                    organizationId = organization.id,
                    organizationName = organization.name,
                    organizationEmails = emails,
                    insightsServerUrl = insightsServerUrl,
                    ciDailyRunLimit = licenseConfig.ciDailyRunLimit
                )
            }
        }
    }

    /**
     * now defaults to the current time but can be fixed by callers, which keeps the active-license
     * lookup and the window reproducible. For example, now at 10:00 counts runs from 10:00 the
     * previous day.
     */
    fun getServiceBuildUsages(now: DateTime = DateTime.now()): List<ServiceBuildUsage> {
        val output = mutableListOf<ServiceBuildUsage>()
        licenseConfigRepository
            .findActiveLicenseConfigs(now)
            .forEach { licenseConfig ->
                val organization = licenseConfig.organization
                // The count adds the runs from both build repositories for the organization.
                val buildRunCount = buildRunCount(organization, now.minusHours(24), now)
                val isBreached = licenseConfig.breachedCIDailyRunLimitThreshold(buildRunCount)
                // A null result means no threshold was breached, so the organization is skipped
                // before any membership lookup.
                if (isBreached == null) return@forEach

                val orgAdminEmails = orgAdminEmails(organization.id)
                // With no admin email there is no one to address, so nothing is reported for this
                // organization.
                if (orgAdminEmails.isEmpty()) return@forEach

                output.add(
                    ServiceBuildUsage.fromLicenseConfig(
                        licenseConfig,
                        orgAdminEmails,
                        buildRunCount,
                        insightsServerUrl,
                        isBreached.toLong()
                    )
                )
            }
        return output
    }

    /**
     * This follows the same flow as the build-run pass, but seat usage is measured by the license
     * service at now.
     */
    fun getSeatCountUsages(now: DateTime = DateTime.now()): List<SeatCountUsage> {
        val output = mutableListOf<SeatCountUsage>()
        licenseConfigRepository.findActiveLicenseConfigs(now).forEach { licenseConfig ->
            val usedSeatCount = seatUsageCalculator.calculate(licenseConfig.organization, now)
            // The elvis return skips non-breached configs, just as the explicit null check does in
            // the build-run pass.
            val isBreached = licenseConfig.breachedSeatCountThreshold(usedSeatCount) ?: return@forEach
            val orgAdminEmails = orgAdminEmails(licenseConfig.organization.id)
            if (orgAdminEmails.isEmpty()) return@forEach

            output.add(
                SeatCountUsage.fromLicenseConfig(
                    licenseConfig,
                    orgAdminEmails,
                    usedSeatCount,
                    insightsServerUrl,
                    isBreached.toLong()
                )
            )
        }
        return output
    }

    private fun buildRunCount(
        organization: Organization,
        from: DateTime,
        to: DateTime
    ): Long {
        val organizationId = organization.id
        // Both window bounds go through DateConverter before being passed to the run-count
        // queries.
        val fromDate = DateConverter.toLocalDateTime(from)
        val toDate = DateConverter.toLocalDateTime(to)
        return buildRunCounter.countRuns(organizationId, fromDate, toDate) +
            serviceRunCounter.countRuns(organizationId, fromDate, toDate)
    }

    /**
     * Keeps only memberships with the ORG_ADMIN role. distinct drops repeats when several admin
     * memberships share an email, so each address appears once.
     */
    private fun orgAdminEmails(orgId: String): List<String> =
        orgMembershipRepository
            .findByOrganizationId(orgId)
            .asSequence()
            .filter(::isOrgAdmin)
            .map(::getMemberEmail)
            .distinct()
            .toList()

    private fun isOrgAdmin(orgMember: OrgMembership): Boolean = orgMember.role == Role.ORG_ADMIN

    private fun getMemberEmail(member: OrgMembership): String = member.user.email
}
