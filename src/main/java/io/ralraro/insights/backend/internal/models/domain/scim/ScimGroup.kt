/*
 * SCIM-provisioned users and groups of an organisation, the group memberships (users or nested
 * groups), and the pending requests to re-derive org memberships from them.
 */
package io.ralraro.insights.backend.internal.models.domain.scim

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role
import jakarta.persistence.*
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "scim_group")
class ScimGroup(
    @Id var id: UUID = UUID.randomUUID(),
    var orgId: String = "",
    var displayName: String = "",
    @Enumerated(EnumType.STRING) var insightsRole: Role = Role.USER,
    @Enumerated(EnumType.STRING) var insightsIdentityType: IdentityType = IdentityType.HUMAN_IDENTITY,
    var mapped: Boolean = false,
)

@Entity
@Table(name = "scim_user")
class ScimUser(
    @Id var id: UUID = UUID.randomUUID(),
    var orgId: String = "",
    var userId: String = "",
    var active: Boolean = true,
)

/** memberType is USER or GROUP; memberId is the SCIM user or child group id. */
@Entity
@Table(name = "scim_group_member")
class ScimGroupMember(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0,
    var groupId: UUID = UUID.randomUUID(),
    var memberType: String = "USER",
    var memberId: UUID = UUID.randomUUID(),
)

@Entity
@Table(name = "scim_hydration_intent")
class ScimHydrationIntent(
    @Id var orgId: String = "",
    var firstRequestedTs: Instant = Instant.now(),
    var lastRequestedTs: Instant = Instant.now(),
)
