/*
 * Turns a parsed SCIM filter tree into a Spring Data JPA Specification by recursing over the node
 * types. Leaves are passed to the implementer's leafToSpecification. And and or nodes combine the
 * specifications of their two children. Not nodes negate their operand. A path root descends into
 * its child. Implementers supply only the leaf rule.
 */
package io.ralraro.insights.backend.obfuscated

import de.captaingoldfish.scim.sdk.common.exceptions.InvalidFilterException
import de.captaingoldfish.scim.sdk.server.filter.AndExpressionNode
import de.captaingoldfish.scim.sdk.server.filter.AttributeExpressionLeaf
import de.captaingoldfish.scim.sdk.server.filter.AttributePathRoot
import de.captaingoldfish.scim.sdk.server.filter.FilterNode
import de.captaingoldfish.scim.sdk.server.filter.NotExpressionNode
import de.captaingoldfish.scim.sdk.server.filter.OrExpressionNode
import org.springframework.data.jpa.domain.Specification

interface FilterNodeSpecificationBuilder<T> {
    /**
     * With no filter this returns null instead of a specification.
     */
    fun toSpecification(filterNode: FilterNode?): Specification<T>? = filterNode?.let(::buildSpecification)

    fun leafToSpecification(leaf: AttributeExpressionLeaf): Specification<T>

    /**
     * Any other node type, or a path root without a child, raises InvalidFilterException.
     */
    private fun buildSpecification(filterNode: FilterNode): Specification<T> {
        return when (filterNode) {
            is AttributeExpressionLeaf -> leafToSpecification(filterNode)
            is AndExpressionNode -> buildSpecification(filterNode.leftNode).and(buildSpecification(filterNode.rightNode))
            is OrExpressionNode -> buildSpecification(filterNode.leftNode).or(buildSpecification(filterNode.rightNode))
            is NotExpressionNode -> Specification.not(buildSpecification(filterNode.rightNode))
            is AttributePathRoot -> filterNode.child?.let(::buildSpecification)
                ?: throw InvalidFilterException("Unsupported filter expression: $filterNode")

            else -> throw InvalidFilterException("Unsupported filter expression: $filterNode")
        }
    }
}
