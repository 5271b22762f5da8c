/*
 * Time, id and matched specification count of the newest central repo build.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.centralrepo

import org.joda.time.DateTime

data class LatestCentralRepoBuildResponse(val buildTimestamp: DateTime, val buildId: Long, val specCount: Int)
