/*
 * Stand-in for the build reporter library's consumer DTOs, which are not served here: the fields
 * that ServiceRepository fills.
 */
package io.ralraro.reporter.backwardcompat.dto

sealed interface ConsumerOfEndpointResponse {
    val repoUrl: String
    val repoName: String
}

data class OpenApiConsumer(
    override val repoUrl: String,
    override val repoName: String,
    val apiPath: String,
    val apiMethod: String,
    val apiResponseCode: Int,
) : ConsumerOfEndpointResponse

data class AsyncApiConsumer(
    override val repoUrl: String,
    override val repoName: String,
    val channelOperation: String,
    val channelName: String,
    val channelActor: String,
) : ConsumerOfEndpointResponse
