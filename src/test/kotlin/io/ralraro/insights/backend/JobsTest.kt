/*
 * Exercises the background jobs through the running application. It covers audit configuration,
 * audit event paging and export, seat and CI-run threshold e-mails, SCIM membership hydration and
 * reconciliation, and finally the SCIM group filter. Entities the HTTP API doesn't create are
 * written directly with the EntityManager inside TransactionTemplate blocks. The cases then either
 * wait with awaitTrue for scheduled jobs to act or call the notifier jobs directly.
 */
package io.ralraro.insights.backend

import de.captaingoldfish.scim.sdk.common.exceptions.InvalidFilterException
import de.captaingoldfish.scim.sdk.common.resources.Group
import de.captaingoldfish.scim.sdk.server.endpoints.Context
import de.captaingoldfish.scim.sdk.server.endpoints.ResourceEndpoint
import de.captaingoldfish.scim.sdk.server.endpoints.ResourceHandler
import de.captaingoldfish.scim.sdk.server.endpoints.base.GroupEndpointDefinition
import de.captaingoldfish.scim.sdk.server.filter.FilterNode
import de.captaingoldfish.scim.sdk.server.response.PartialListResponse
import de.captaingoldfish.scim.sdk.common.schemas.SchemaAttribute
import de.captaingoldfish.scim.sdk.common.resources.ServiceProvider
import de.captaingoldfish.scim.sdk.server.utils.RequestUtils
import de.captaingoldfish.scim.sdk.common.constants.enums.SortOrder
import de.captaingoldfish.scim.sdk.server.schemas.ResourceType
import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroupMember
import io.ralraro.insights.backend.internal.models.domain.scim.ScimHydrationIntent
import io.ralraro.insights.backend.internal.models.domain.scim.ScimUser
import io.ralraro.insights.backend.obfuscated.AuditEventExportRepository
import io.ralraro.insights.backend.obfuscated.BreachedSeatCountNotifierJob
import io.ralraro.insights.backend.obfuscated.BreachedServiceBuildNotifierJob
import io.ralraro.insights.backend.obfuscated.OrgMembershipRepository
import io.ralraro.insights.backend.obfuscated.ScimGroupFilterSpecificationBuilder
import io.ralraro.insights.backend.obfuscated.ScimGroupRepository
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import io.ralraro.insights.backend.internal.models.domain.BuildStatus
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.transaction.support.TransactionTemplate

class JobsTest : IntegrationTest() {
    @Autowired lateinit var exports: AuditEventExportRepository
    @Autowired lateinit var seatNotifier: BreachedSeatCountNotifierJob
    @Autowired lateinit var buildNotifier: BreachedServiceBuildNotifierJob
    @Autowired lateinit var memberships: OrgMembershipRepository
    @Autowired lateinit var serviceBuilds: ServiceBuildRepository
    @Autowired lateinit var groups: ScimGroupRepository
    @Autowired lateinit var groupFilter: ScimGroupFilterSpecificationBuilder
    /**
     * Wraps the direct EntityManager writes in a transaction.
     */
    @Autowired lateinit var transactions: TransactionTemplate
    @PersistenceContext lateinit var entityManager: EntityManager

    @Test
    fun `audit config, events and types are served to the admin, and enabled organisations are exported`() {
        val (orgId, admin) = orgAdmin()
        // A new organisation starts with audit disabled; a batch size of 1 is accepted and 0 is
        // refused.
        call(get("/api/organizations/$orgId/audit-config"), admin).andExpect(jsonPath("$.enabled").value(false))
        call(post("/api/organizations/$orgId/audit-config"), admin, mapOf("enabled" to true, "batchSize" to 1)).andExpect(status().isOk)
        call(post("/api/organizations/$orgId/audit-config"), admin, mapOf("enabled" to true, "batchSize" to 0)).andExpect(status().isBadRequest)
        // Limit 1 gives one event. The page after nextCursor must be non-empty and must not repeat
        // that event.
        val page = getJson("/api/organizations/$orgId/audit-events?limit=1", admin)
        assertThat(page["items"]).hasSize(1)
        val next = getJson("/api/organizations/$orgId/audit-events?limit=10&cursor=${page["nextCursor"].asText()}", admin)["items"]
        assertThat(next.map { it["id"].asText() }).doesNotContain(page["items"][0]["id"].asText()).isNotEmpty
        // The type filter returns only ORG_CREATED events.
        assertThat(getJson("/api/organizations/$orgId/audit-events?type=ORG_CREATED", admin)["items"].map { it["eventType"].asText() }).containsOnly("ORG_CREATED")
        assertThat(getJson("/api/organizations/$orgId/audit-event-types", admin)["eventTypes"]).isNotEmpty
        // A signed-in user who isn't a member is refused.
        call(get("/api/organizations/$orgId/audit-events"), signIn()).andExpect(status().isForbidden)
        // The export runs on its own schedule, so the case waits until at least two of this
        // organisation's events are exported.
        awaitTrue { exports.findAll().count { it.event.organization.id == orgId } >= 2 }
    }

    @Test
    fun `breached seat and CI-run thresholds e-mail the organisation's admins`() {
        val adminEmail = newEmail()
        val (orgId, admin) = orgAdmin(adminEmail)
        // Sets a 50 % seat-usage threshold, then a licence of one seat and one daily CI run, set
        // by a super admin.
        call(post("/api/organizations/$orgId"), admin, mapOf("seatCountUsageThresholdPercentages" to listOf(50))).andExpect(status().isOk)
        call(post("/api/organizations/$orgId/license-config"), signIn(superAdmin = true), mapOf("seatCount" to 1, "ciDailyRunLimit" to 1, "endDate" to "2099-01-01"))
            .andExpect(status().isOk)
        // The notifier jobs are called directly, and mail delivery is polled.
        seatNotifier.sendBreachedSeatCountNotifications()
        awaitTrue { mail.getReceivedMessagesForDomain(adminEmail).any { it.subject.contains("seat usage at 50%") } }
        // Before the organisation has any build, no CI-run mail is expected.
        buildNotifier.sendBreachedServiceBuildNotifications()
        assertThat(mail.getReceivedMessagesForDomain(adminEmail).none { it.subject.contains("CI runs") }).isTrue()
        // One completed build against a daily limit of one is expected to produce the 50 % CI-run
        // mail.
        serviceBuilds.save(ServiceBuild(orgId = orgId, status = BuildStatus.COMPLETED))
        buildNotifier.sendBreachedServiceBuildNotifications()
        awaitTrue { mail.getReceivedMessagesForDomain(adminEmail).any { it.subject.contains("CI runs at 50%") } }
    }

    @Test
    fun `hydration intents give group members their mapped roles, reconciliation drops removed members, and filters select groups`() {
        val (orgId, _) = orgAdmin()
        val alice = users.save(User(email = newEmail()))
        val bot = users.save(User(email = newEmail()))
        // parent (ORG_ADMIN) holds alice directly and child as a GROUP member. child
        // (NON_HUMAN_IDENTITY) holds bot, so bot reaches parent only through child.
        val parent = ScimGroup(orgId = orgId, displayName = "Admins-$orgId", insightsRole = Role.ORG_ADMIN, mapped = true)
        val child = ScimGroup(orgId = orgId, displayName = "Bots-$orgId", insightsIdentityType = IdentityType.NON_HUMAN_IDENTITY, mapped = true)
        val aliceScim = ScimUser(orgId = orgId, userId = alice.id)
        val botScim = ScimUser(orgId = orgId, userId = bot.id)
        // Entity ids are read before persisting, so the member rows are built from the ids the
        // entities carry when created.
        val botMembership = ScimGroupMember(groupId = child.id, memberId = botScim.id)
        // Everything is persisted in one transaction, including the hydration intent and a
        // SCIM-enabled identity config, so the hydration job sees the whole graph at once.
        transactions.executeWithoutResult {
            listOf(parent, child, aliceScim, botScim, botMembership, ScimGroupMember(groupId = parent.id, memberId = aliceScim.id),
                ScimGroupMember(groupId = parent.id, memberType = "GROUP", memberId = child.id), ScimHydrationIntent(orgId = orgId),
                OrgIdentityConfig(organization = entityManager.find(Organization::class.java, orgId), scimEnabled = true)).forEach(entityManager::persist)
        }
        // Hydration runs in the background, so both memberships are awaited.
        awaitTrue { memberships.findMembership(bot.id, orgId) != null && memberships.findMembership(alice.id, orgId) != null }
        // alice takes parent's role, and bot takes child's identity type.
        assertThat(memberships.findMembership(alice.id, orgId)!!.role).isEqualTo(Role.ORG_ADMIN)
        assertThat(memberships.findMembership(bot.id, orgId)!!.identityType).isEqualTo(IdentityType.NON_HUMAN_IDENTITY)

        // Removing bot's row from child leaves bot in no mapped group.
        transactions.executeWithoutResult { entityManager.remove(entityManager.find(ScimGroupMember::class.java, botMembership.id)) }
        val superAdmin = signIn(superAdmin = true)
        // The jobs endpoint is for super admins only. It rejects an unknown job type with 400 and
        // answers 202 with a job id.
        call(get("/api/admin/jobs?jobType=RECONCILE_SCIM_MEMBERSHIPS"), signIn()).andExpect(status().isForbidden)
        call(get("/api/admin/jobs?jobType=NO_SUCH_JOB"), superAdmin).andExpect(status().isBadRequest)
        call(get("/api/admin/jobs?jobType=RECONCILE_SCIM_MEMBERSHIPS"), superAdmin).andExpect(status().isAccepted).andExpect(jsonPath("$.id").isNotEmpty)
        // Reconciliation removes bot's membership and keeps alice's, since parent still reaches
        // her.
        awaitTrue { memberships.findMembership(bot.id, orgId) == null }
        assertThat(memberships.findMembership(alice.id, orgId)).isNotNull

        // The lowercase value still selects Admins-…, and only the parent group.
        val filter = RequestUtils.parseFilter(groupResourceType(), "displayName eq \"admins-$orgId\"")
        assertThat(groups.findAll(groupFilter.toSpecification(filter)).map { it.id }).containsExactly(parent.id)
        // The co operator is rejected with InvalidFilterException when the specification is built.
        assertThatThrownBy { groupFilter.toSpecification(RequestUtils.parseFilter(groupResourceType(), "displayName co \"x\"")) }
            .isInstanceOf(InvalidFilterException::class.java)
    }

    /** The SCIM SDK's own Group resource type, which its filter parser reads attribute types from. */
    private fun groupResourceType(): ResourceType {
        // An endpoint with a default service provider; registerEndpoint returns the Group resource
        // type the filter parser needs.
        val endpoint = ResourceEndpoint(ServiceProvider.builder().build())
        // The handler's methods return empty or given values, since only the registered resource
        // type is used.
        return endpoint.registerEndpoint(GroupEndpointDefinition(object : ResourceHandler<Group>() {
            override fun createResource(resource: Group, context: Context?) = resource
            override fun getResource(id: String, attributes: MutableList<SchemaAttribute>?, excludedAttributes: MutableList<SchemaAttribute>?, context: Context?): Group? = null
            override fun listResources(startIndex: Long, count: Int, filter: FilterNode?, sortBy: SchemaAttribute?, sortOrder: SortOrder?,
                attributes: MutableList<SchemaAttribute>?, excludedAttributes: MutableList<SchemaAttribute>?, context: Context?) = PartialListResponse.builder<Group>().build()
            override fun updateResource(resource: Group, context: Context?) = resource
            override fun deleteResource(id: String, context: Context?) {}
        }))
    }
}
