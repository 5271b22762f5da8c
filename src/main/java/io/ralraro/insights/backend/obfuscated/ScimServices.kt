/*
 * Turns an organisation's SCIM groups into org memberships. A pending hydration intent asks for
 * one organisation to be re-derived; the hydrator gives every user that a mapped group reaches,
 * directly or through nested groups, the merged role and identity of those groups. Reconciliation
 * re-derives every SCIM-enabled organisation and removes the SCIM users no mapped group reaches.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroupMember
import io.ralraro.insights.backend.internal.models.domain.scim.ScimHydrationIntent
import io.ralraro.insights.backend.internal.models.domain.scim.ScimUser
import jakarta.transaction.Transactional
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Service

/**
 * Groups of an organisation. The specification executor lets callers run findAll with a
 * Specification, which is how the SCIM group filter is applied.
 */
interface ScimGroupRepository : JpaRepository<ScimGroup, UUID>, JpaSpecificationExecutor<ScimGroup> {
    fun findByOrgId(orgId: String): List<ScimGroup>
}

/**
 * Only active SCIM users are loaded. A user whose SCIM records are all inactive is therefore
 * neither given a membership nor listed for removal by apply.
 */
interface ScimUserRepository : JpaRepository<ScimUser, UUID> {
    fun findByOrgIdAndActiveTrue(orgId: String): List<ScimUser>
}

interface ScimGroupMemberRepository : JpaRepository<ScimGroupMember, Long> {
    fun findByGroupIdIn(groupIds: Collection<UUID>): List<ScimGroupMember>
}

/**
 * Intent ids are organisation ids, so an organisation has at most one intent.
 */
interface ScimHydrationIntentRepository : JpaRepository<ScimHydrationIntent, String> {
    /**
     * An intent is due when its last request is at or before :now, or its first request is at or
     * before :overdue. With now at 12:00 and a five-minute maxWait, overdue is 11:55, so an intent
     * first requested at 11:50 is returned whatever its last request time. Rows come oldest first
     * request first, and the Pageable caps the count.
     */
    @Query("select i.orgId from ScimHydrationIntent i where i.lastRequestedTs <= :now or i.firstRequestedTs <= :overdue order by i.firstRequestedTs")
    fun findPendingOrgIds(@Param("now") now: Instant, @Param("overdue") overdue: Instant, pageable: Pageable): List<String>
}

/**
 * Only reads intents; ScimMembershipHydrator.hydrate deletes each one once it is applied.
 * Pageable.ofSize rejects a batch size below one.
 */
@Service
class ScimMembershipIntentService(private val intentRepository: ScimHydrationIntentRepository) {
    /** The organisations whose intents are due at `now`, oldest first; one waiting longer than maxWait is always due. */
    fun fetchPendingOrgIds(batchSize: Int, now: Instant, maxWait: Duration): List<String> =
        intentRepository.findPendingOrgIds(now, now.minus(maxWait), Pageable.ofSize(batchSize))
}

/**
 * Derives memberships from the organisation's SCIM graph and writes only the differences.
 */
@Service
class ScimMembershipHydrator(
    private val groupRepository: ScimGroupRepository,
    private val scimUserRepository: ScimUserRepository,
    private val groupMemberRepository: ScimGroupMemberRepository,
    private val intentRepository: ScimHydrationIntentRepository,
    private val membershipRepository: OrgMembershipRepository,
    private val userRepository: UserRepository,
    private val organizationService: OrganizationService,
    private val userRemovalService: UserRemovalService,
) {
    /**
     * processedMemberships counts mapped users that exist in the user table. updatedMemberships
     * counts memberships that were added, changed or removed.
     */
    data class HydrationResult(val processedMemberships: Int, val updatedMemberships: Int)

    /** Null when the organisation has no pending intent. */
    @Transactional
    fun hydrate(orgId: String): HydrationResult? {
        /**
         * Without an intent nothing is applied.
         */
        val intent = intentRepository.findById(orgId).orElse(null) ?: return null
        /**
         * The intent is deleted only after apply returns, so if apply throws the intent stays for
         * a later run. Hydration never removes unmapped users.
         */
        return apply(orgId, removeUnmapped = false).also { intentRepository.delete(intent) }
    }

    @Transactional
    fun apply(orgId: String, removeUnmapped: Boolean): HydrationResult {
        // Loaded once up front because addMember needs the organisation entity.
        val organization = organizationService.getOrganization(orgId)
        val groups = groupRepository.findByOrgId(orgId)
        // Member rows of every group are read, mapped or not, since groups can be nested.
        val members = groupMemberRepository.findByGroupIdIn(groups.map { it.id })
        // Splits member rows by memberType into sets of member ids keyed by group id. Rows (G1,
        // USER, u1) twice and (G1, GROUP, G2) give edges("USER") = {G1: {u1}} and edges("GROUP") =
        // {G1: {G2}}. Any other member type is dropped.
        fun edges(type: String) = members.filter { it.memberType == type }.groupBy({ it.groupId }, { it.memberId }).mapValues { it.value.toSet() }
        // Maps each platform user id to the ids of its active SCIM users, since one user can have
        // several SCIM records.
        val context = HydrationGraphContext(
            projectedScimUserIdsByUserId = scimUserRepository.findByOrgIdAndActiveTrue(orgId).groupBy({ it.userId }, { it.id }).mapValues { it.value.toSet() },
            mappedGroups = groups.filter { it.mapped },
            membershipAdjacency = MembershipAdjacency(edges("USER"), edges("GROUP")),
        )
        // Keyed by SCIM user id, which is how the loop below looks mappings up.
        val mappings = context.computeEffectiveMappingsByUser()
        var processed = 0
        var updated = 0
        val unmapped = mutableListOf<String>()
        context.projectedScimUserIdsByUserId.keys.forEach { userId ->
            val mapping = context.projectedScimUserIds(userId).mapNotNull { mappings[it] }.reduceOrNull { a, b -> a.merge(b) }
                ?: return@forEach run { unmapped += userId }
            // A SCIM user pointing at a missing platform user is skipped and counted nowhere.
            val user = userRepository.findById(userId).orElse(null) ?: return@forEach
            processed++
            val membership = membershipRepository.findMembership(userId, orgId)
            // A new member is added with the merged role and identity type.
            if (membership == null) {
                organizationService.addMember(user, organization, mapping.role, mapping.identityType)
                updated++
            } else if (membership.role != mapping.role || membership.identityType != mapping.identityType) {
                membership.role = mapping.role
                membership.identityType = mapping.identityType
                membershipRepository.save(membership)
                updated++
            }
        }
        // Only reconciliation removes users, and only returned entries with status REMOVED add to
        // updated.
        if (removeUnmapped && unmapped.isNotEmpty()) {
            updated += userRemovalService.removeUsers(orgId, unmapped, null, DateTime.now()).entries.count { it.status == OrganizationService.RemovalStatus.REMOVED }
        }
        return HydrationResult(processed, updated)
    }
}

@Service
class ScimMembershipReconciliationService(
    private val identityConfigRepository: OrgIdentityConfigRepository,
    private val hydrator: ScimMembershipHydrator,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Each SCIM-enabled config's id is used as the organisation id. runCatching catches anything
     * thrown for one organisation, logs it and moves on to the next. No intent is read or deleted
     * here.
     */
    fun reconcile() = identityConfigRepository.findByScimEnabledTrue().forEach { config ->
        runCatching { hydrator.apply(config.id, removeUnmapped = true) }
            .onSuccess { log.info("SCIM reconciliation orgId={} processed={} updated={}", config.id, it.processedMemberships, it.updatedMemberships) }
            .onFailure { log.error("SCIM reconciliation failed orgId={}", config.id, it) }
    }
}

/**
 * Mails each distinct e-mail address of the organisation's ORG_ADMIN members once, with the
 * exception message in the body.
 */
@Service
class ScimFailureNotifier(
    private val membershipRepository: OrgMembershipRepository,
    private val emailNotifier: EmailNotifier,
) {
    fun notifyFailure(orgId: String, error: Exception) =
        membershipRepository.findByOrganizationId(orgId).filter { it.role == Role.ORG_ADMIN }.map { it.user.email }.distinct().forEach {
            emailNotifier.send(it, "SCIM membership update failed", "Updating the SCIM memberships of your organization failed: ${error.message}")
        }
}
