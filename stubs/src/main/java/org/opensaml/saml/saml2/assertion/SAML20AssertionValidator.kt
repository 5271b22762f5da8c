/*
 * Stand-in for OpenSAML 4.0.1's assertion validator, which lacks the constructor that Spring
 * Security's SAML login calls; this class is found before the library's. It keeps what the callers
 * use: that constructor, validate, the validateSignature step that Spring overrides (it checks
 * signatures itself), and the clock skew that the library's own subject and statement validators
 * read. validate checks the version, the signature step, the conditions' time bounds and each
 * condition, that one subject confirmation holds, and the statements, with the validators it is
 * given; the first failure is the result and its message is left on the context.
 */
package org.opensaml.saml.saml2.assertion

import java.time.Duration
import java.time.Instant
import org.opensaml.saml.common.SAMLVersion
import org.opensaml.saml.common.assertion.ValidationContext
import org.opensaml.saml.common.assertion.ValidationResult
import org.opensaml.saml.saml2.core.Assertion
import org.opensaml.xmlsec.signature.support.SignaturePrevalidator
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine

open class SAML20AssertionValidator(
    conditionValidators: Collection<ConditionValidator>?,
    subjectConfirmationValidators: Collection<SubjectConfirmationValidator>?,
    statementValidators: Collection<StatementValidator>?,
    @Suppress("UNUSED_PARAMETER") assertionValidator: AssertionValidator?,
    @Suppress("UNUSED_PARAMETER") trustEngine: SignatureTrustEngine?,
    @Suppress("UNUSED_PARAMETER") signaturePrevalidator: SignaturePrevalidator?,
) {
    private val conditions = conditionValidators.orEmpty().associateBy { it.servicedCondition }
    private val subjectConfirmations = subjectConfirmationValidators.orEmpty().associateBy { it.servicedMethod }
    private val statements = statementValidators.orEmpty().associateBy { it.servicedStatement }

    open fun validate(assertion: Assertion, context: ValidationContext): ValidationResult {
        fun fail(message: String) = ValidationResult.INVALID.also { context.validationFailureMessage = message }
        if (assertion.version != SAMLVersion.VERSION_20) return fail("Assertion ${assertion.id} is not SAML 2.0")
        validateSignature(assertion, context).takeIf { it != ValidationResult.VALID }?.let { return it }

        assertion.conditions?.let { c ->
            val now = Instant.now()
            val skew = getClockSkew(context)
            if (c.notBefore?.isAfter(now.plus(skew)) == true) return fail("Assertion ${assertion.id} is not yet valid")
            if (c.notOnOrAfter?.isAfter(now.minus(skew)) == false) return fail("Assertion ${assertion.id} has expired")
            for (condition in c.conditions) {
                val validator = conditions[condition.elementQName] ?: condition.schemaType?.let { conditions[it] }
                    ?: return fail("Assertion ${assertion.id} has an unknown condition ${condition.elementQName}")
                validator.validate(condition, assertion, context).takeIf { it != ValidationResult.VALID }?.let { return it }
            }
        }

        assertion.subject?.subjectConfirmations?.takeIf { it.isNotEmpty() }?.let { confirmations ->
            val confirmed = confirmations.any { subjectConfirmations[it.method]?.validate(it, assertion, context) == ValidationResult.VALID }
            if (!confirmed) return ValidationResult.INVALID.also { if (context.validationFailureMessage == null) fail("Assertion ${assertion.id} has no valid subject confirmation") }
        }

        for (statement in assertion.statements) {
            val validator = statements[statement.elementQName] ?: statement.schemaType?.let { statements[it] } ?: continue
            validator.validate(statement, assertion, context).takeIf { it != ValidationResult.VALID }?.let { return it }
        }
        return ValidationResult.VALID
    }

    protected open fun validateSignature(assertion: Assertion, context: ValidationContext): ValidationResult =
        ValidationResult.INDETERMINATE.also { context.validationFailureMessage = "This stand-in leaves signatures to its caller" }

    companion object {
        /** The skew the caller set, five minutes when it set none. */
        @JvmStatic
        fun getClockSkew(context: ValidationContext): Duration =
            context.staticParameters[SAML2AssertionValidationParameters.CLOCK_SKEW] as? Duration ?: Duration.ofMinutes(5)
    }
}
