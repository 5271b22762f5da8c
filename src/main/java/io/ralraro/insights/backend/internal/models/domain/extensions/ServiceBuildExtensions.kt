package io.ralraro.insights.backend.internal.models.domain.extensions

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild

/** A CTRF build is stamped CTRF on ingestion and carries the publisher of its test report. */
fun ServiceBuild.isCtrfBuild(objectMapper: ObjectMapper): Boolean =
    reportFormat == ReportFormat.CTRF || publisherJson?.let { !objectMapper.readTree(it).isNull } == true
