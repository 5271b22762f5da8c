/*
 * Unit tests that build their inputs directly and assert on return values, with no Spring context.
 * They cover merging of SCIM mappings, expansion of nested groups, parsing of licence headers,
 * reading of stored spec modes and coverage summaries, and resolution of spec paths.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.CoverageSummaryConverter
import io.ralraro.insights.backend.obfuscated.EffectiveMapping
import io.ralraro.insights.backend.obfuscated.HydrationGraphContext
import io.ralraro.insights.backend.obfuscated.InviteValidationException
import io.ralraro.insights.backend.obfuscated.MembershipAdjacency
import io.ralraro.insights.backend.obfuscated.OrgAccessGuard
import io.ralraro.insights.backend.obfuscated.ServiceSpecPathResolver
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import java.util.UUID
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test

/** The rules under the jobs that need no database. */
class RulesTest {
    @Test
    fun `merged SCIM mappings keep the higher role, the receiver's on a tie, and any non-human identity`() {
        val admin = EffectiveMapping(Role.ORG_ADMIN, IdentityType.HUMAN_IDENTITY)
        val bot = EffectiveMapping(Role.USER, IdentityType.NON_HUMAN_IDENTITY)
        assertThat(admin.merge(bot)).isEqualTo(EffectiveMapping(Role.ORG_ADMIN, IdentityType.NON_HUMAN_IDENTITY))
        assertThat(bot.merge(admin)).isEqualTo(EffectiveMapping(Role.ORG_ADMIN, IdentityType.NON_HUMAN_IDENTITY))
        assertThat(bot.merge(EffectiveMapping(Role.USER, IdentityType.HUMAN_IDENTITY)).identityType).isEqualTo(IdentityType.NON_HUMAN_IDENTITY)
    }

    @Test
    fun `nested groups reach their members through cycles, each group expanded once`() {
        // Three mapped groups in one organisation; destructuring takes the first three list
        // elements.
        val (a, b, c) = List(3) { ScimGroup(orgId = "o", mapped = true) }
        val (u1, u2) = List(2) { UUID.randomUUID() }
        // Only c carries ORG_ADMIN, and u1 belongs directly to a, so u1 can reach that role only
        // through the group edges.
        c.insightsRole = Role.ORG_ADMIN
        // Only a and c are passed as groups; b is reached solely through the adjacency. The first
        // map holds group members and the second group-to-group edges forming the cycle a, b, c,
        // a.
        val context = HydrationGraphContext(
            emptyMap(), listOf(a, c),
            MembershipAdjacency(mapOf(a.id to setOf(u1), c.id to setOf(u2)), mapOf(a.id to setOf(b.id), b.id to setOf(c.id), c.id to setOf(a.id))),
        )
        val mappings = context.computeEffectiveMappingsByUser()
        assertThat(mappings.keys).containsExactlyInAnyOrder(u1, u2)
        assertThat(mappings[u1]!!.role).isEqualTo(Role.ORG_ADMIN)
        // Each of the three groups is visited exactly once despite the cycle, which is what stops
        // the expansion from looping.
        assertThat(listOf(a, b, c).map { context.visitCount(it.id) }).containsOnly(1)
        // An unknown org id gives an empty result rather than an error.
        assertThat(context.projectedScimUserIds("unknown")).isEmpty()
    }

    @Test
    fun `licence headers are read only in the License form`() {
        val id = UUID.randomUUID()
        // The uppercase "LICENSE" scheme is accepted, so the scheme is not matched
        // case-sensitively; a Bearer scheme, a malformed UUID and null all give null rather than
        // throwing.
        assertThat(OrgAccessGuard.parseLicenseUuid("LICENSE $id")).isEqualTo(id)
        assertThat(OrgAccessGuard.parseLicenseUuid("Bearer $id")).isNull()
        assertThat(OrgAccessGuard.parseLicenseUuid("License not-a-uuid")).isNull()
        assertThat(OrgAccessGuard.parseLicenseUuid(null)).isNull()
    }

    @Test
    fun `stored spec modes and coverage summaries read back strictly and safely`() {
        // This stored value is refused with an exception rather than mapped to some mode.
        assertThatThrownBy { SpecMode.resolve("Provide", 1, "spec") }.isInstanceOf(InviteValidationException::class.java)
        // A blank stored column reads back as a summary with empty provides instead of failing to
        // parse.
        assertThat(CoverageSummaryConverter().convertToEntityAttribute(" ").provides).isEmpty()
    }

    @Test
    fun `spec locations join the spec's repo URL, or else the repo id and the path from the config`() {
        // The config file sits in "config/", so relative spec paths resolve against that
        // directory.
        val service = Service(repoId = "repo", ralraroConfigPath = "config/ralraro.yaml")
        val resolver = ServiceSpecPathResolver()
        assertThat(resolver.resolve(ServiceSpecification(specRepoUrl = "https://git.example/specs", specPath = "a\\b.yaml", service = service)))
            .isEqualTo("https://git.example/specs/a/b.yaml")
        // Without a URL the result is the repo id, a colon, the config's directory and the spec
        // path: "config" plus "specs/a.yaml" gives "repo:config/specs/a.yaml".
        assertThat(resolver.resolve(ServiceSpecification(specPath = "specs/a.yaml", service = service))).isEqualTo("repo:config/specs/a.yaml")
        // A config at the repo root has no directory, so nothing is inserted before the spec path.
        assertThat(resolver.resolve(ServiceSpecification(specPath = "specs/a.yaml", service = Service(repoId = "repo", ralraroConfigPath = "ralraro.yaml"))))
            .isEqualTo("repo:specs/a.yaml")
    }
}
