/*
 * Stand-in for the licence library's user type, which is not served here: only the values the
 * program reads.
 */
package io.ralraro.license.core

enum class UserType { HUMAN, SERVICE_ACCOUNT }
