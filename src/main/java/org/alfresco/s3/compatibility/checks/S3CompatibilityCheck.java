package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

/**
 * Interface for individual S3 operation compatibility checks.
 * <p>
 * Each implementation tests a specific S3 operation (putObject, multipart upload, tagging, etc.)
 * and returns a result indicating whether the operation is fully compatible, unsupported (non-fatal
 * for optional features), or broken (fatal regression for required flows).
 */
public interface S3CompatibilityCheck
{
    /** Human-readable check name */
    String getName();

    /** Brief description of what is verified */
    String getDescription();

    /**
     * Executes the compatibility check.
     *
     * @param clientFactory provides configured S3 clients
     * @param config        S3 endpoint and test configuration
     * @param context       shared state between checks (e.g., test object key for downstream checks)
     * @return the check result
     */
    CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context);
}
