package org.alfresco.s3.compatibility.checks;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Immutable record representing the result of a single S3 compatibility check.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record CheckResult(
        String name,
        String description,
        Status status,
        String message,
        long durationMs,
        String errorDetail,
        String connectorImpact,
        String remediation,
        String contentIntegrity
)
{
    /**
     * Only PASS carries contentIntegrity; only FAIL carries errorDetail.
     */
    public enum Status { PASS, FAIL, SKIP }

    /** Create a passing result. */
    public static CheckResult pass(String name, String description, String message, long durationMs)
    {
        // The unused fields are left null, so NON_NULL drops them from the JSON output.
        return new CheckResult(name, description, Status.PASS, message, durationMs, null, null, null, null);
    }

    /** Create a passing result with content integrity verification details. */
    public static CheckResult pass(String name, String description, String message, long durationMs,
                                   String contentIntegrity)
    {
        return new CheckResult(name, description, Status.PASS, message, durationMs, null, null, null, contentIntegrity);
    }

    /** Create a failing result with error detail. */
    public static CheckResult fail(String name, String description, String message, long durationMs, String errorDetail)
    {
        return new CheckResult(name, description, Status.FAIL, message, durationMs, errorDetail, null, null, null);
    }

    /** Create a failing result with error detail and connector impact assessment. */
    public static CheckResult fail(String name, String description, String message, long durationMs,
                                   String errorDetail, String connectorImpact, String remediation)
    {
        return new CheckResult(name, description, Status.FAIL, message, durationMs, errorDetail,
                connectorImpact, remediation, null);
    }

    /** Create a skipped result because the check was excluded via {@code --skip} / {@code S3_SKIP_CHECKS}. */
    public static CheckResult skip(String name, String description)
    {
        // The duration is 0 because an excluded check never runs. The message is fixed rather than
        // supplied by the caller.
        return new CheckResult(name, description, Status.SKIP, "Excluded via --skip / S3_SKIP_CHECKS", 0, null, null, null, null);
    }

    /** Create a skipped result with a specific reason (e.g., dependency not met). */
    public static CheckResult skip(String name, String description, String reason)
    {
        // The reason is stored as the message. The duration is 0 because nothing was executed.
        return new CheckResult(name, description, Status.SKIP, reason, 0, null, null, null, null);
    }

    /** Create a skipped result with reason and connector impact assessment. */
    public static CheckResult skip(String name, String description, String reason,
                                   String connectorImpact, String remediation)
    {
        // A skip may carry impact and remediation text but never errorDetail or contentIntegrity.
        return new CheckResult(name, description, Status.SKIP, reason, 0, null,
                connectorImpact, remediation, null);
    }
}
