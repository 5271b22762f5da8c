/*
 * Maps one service build to the "service" table and turns its specifications into a snapshot of
 * operation keys. Specifications are loaded eagerly and saved in cascade, so buildSnapshot can
 * read them straight from the entity. The coverage summary is kept in a non-null JSON column
 * through CoverageSummaryConverter, and weekIndex is never persisted.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.CoverageSummaryConverter
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Transient
import java.time.LocalDateTime

@Entity
@Table(name = "service")
data class Service(
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0L,
  @Column(name = "service_build_id") var serviceBuildId: Long = 0L,
  @Transient var weekIndex: Int = -1,
  @Column(name = "org_id") var orgId: String = "",
  @Column(name = "repo_id") var repoId: String = "",
  @Column(name = "repo_name") var repoName: String = "",
  @Column(name = "repo_url") var repoUrl: String = "",
  @Column(name = "branch") var branch: String = "",
  @Column(name = "ralraro_config_path") var ralraroConfigPath: String = "",
  @Column(name = "coverage_summary", columnDefinition = "JSON", nullable = false)
  @Convert(converter = CoverageSummaryConverter::class)
  var coverageSummary: ServiceCoverageSummary = ServiceCoverageSummary(),
  @Column(name = "build_ts") var buildTs: LocalDateTime = LocalDateTime.now(),
  @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "service")
  var specifications: MutableSet<ServiceSpecification> = mutableSetOf(),
) {
  /**
   * Reads the specifications in three passes. Provided keys come from PROVIDE specs, and covered
   * and not-covered keys come from CONSUME specs, split by each operation's coverage checks.
   */
  fun buildSnapshot(): ServiceSnapshot {
    // The result is a list, not a set, so a key found in two PROVIDE specifications appears twice.
    val providedOperationKeys =
      specifications
        .filter { it.mode == SpecMode.PROVIDE }
        .flatMap { it.operations }
        .map { it.operationKey }
    val coveredKeys =
      specifications
        .filter { it.mode == SpecMode.CONSUME }
        .flatMap { it.operations }
        .filter { it.isCovered() }
        .map { it.operationKey }
    // An operation for which both isCovered and isNotCovered return false lands in neither list.
    val notCoveredKeys =
      specifications
        .filter { it.mode == SpecMode.CONSUME }
        .flatMap { it.operations }
        .filter { it.isNotCovered() }
        .map { it.operationKey }
    // Arguments are passed by position, and the three key lists share one type, so swapping them
    // would compile but mislabel the snapshot.
    return ServiceSnapshot(
      this.repoId,
      providedOperationKeys,
      coveredKeys,
      notCoveredKeys,
    )
  }
}
