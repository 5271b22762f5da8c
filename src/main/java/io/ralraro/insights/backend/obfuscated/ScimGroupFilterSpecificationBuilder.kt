/*
 * Supplies the leaf rule for SCIM group filters. Only an eq comparison on displayName is accepted,
 * with the attribute name matched case-insensitively. It becomes a case-insensitive equality
 * predicate on the displayName column. Every other comparator, attribute or non-string value
 * raises InvalidFilterException.
 */
package io.ralraro.insights.backend.obfuscated

import de.captaingoldfish.scim.sdk.common.constants.enums.Comparator
import de.captaingoldfish.scim.sdk.common.exceptions.InvalidFilterException
import de.captaingoldfish.scim.sdk.server.filter.AttributeExpressionLeaf
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import org.springframework.data.jpa.domain.Specification
import org.springframework.stereotype.Component

@Component
class ScimGroupFilterSpecificationBuilder : FilterNodeSpecificationBuilder<ScimGroup> {
    override fun leafToSpecification(leaf: AttributeExpressionLeaf): Specification<ScimGroup> {
        // The comparator is checked before the attribute, so displayName co "x" fails on its
        // comparator.
        if (leaf.comparator != Comparator.EQ) {
            throw InvalidFilterException("Unsupported filter comparator: ${leaf.comparator}. Only eq is supported.")
        }

        return when (leaf.attributeName.lowercase()) {
            "displayname" -> {
                // Only the filter value is trimmed. For example, "  Admins " matches a stored
                // "ADMINS", but a stored value that has surrounding spaces would not match.
                val value = leaf.stringValue.orElseThrow {
                    createNonStringValueException()
                }.trim()
                // A value made only of whitespace is rejected here after trimming.
                if (value.isBlank()) {
                    throw InvalidFilterException("Filter value for displayName must be non-empty")
                }
                // Both the column and the value are lowercased, so the comparison ignores case on
                // both sides.
                Specification { root, _, builder ->
                    builder.equal(
                        builder.lower(root.get("displayName")),
                        value.lowercase(),
                    )
                }
            }

            else -> throw InvalidFilterException("Unsupported filter attribute: ${leaf.attributeName}")
        }
    }

    private fun createNonStringValueException(): InvalidFilterException {
        return InvalidFilterException("Filter value for displayName must be a string")
    }
}
