package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.GlacierJobParameters;
import software.amazon.awssdk.services.s3.model.RestoreObjectRequest;
import software.amazon.awssdk.services.s3.model.RestoreRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tier;

/**
 * Verifies the {@code RestoreObject} REST API is implemented (Glacier restore).
 *
 * <p>The API counts as implemented when the service accepts the request or returns
 * {@code InvalidObjectState} for the ordinary, non-archived test object.
 *
 * <p>On systems that do not implement Glacier restore, this check reports a skip.
 */
@S3Operation(S3ApiOperation.RESTORE_OBJECT)
public class RestoreObjectCheck extends AbstractS3Check
{
    @Override
    public String getName()
    {
        return "RestoreObject";
    }

    @Override
    public String getDescription()
    {
        return "Restore an archived object (RestoreObject API — Glacier)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // Set by an earlier check under "testObjectKey". If it is absent, there is no object to
        // target, so the check skips without calling S3.
        String objectKey = context.get("testObjectKey", String.class);
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        // The two strings after the lambda give the impact and remedy for errors the lambda
        // rethrows.
        return timed(start ->
        {
            try
            {
                // Attempt restore on the test object (it won't be archived, expect InvalidObjectState)
                RestoreObjectRequest request = RestoreObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .restoreRequest(RestoreRequest.builder()
                        .days(1)
                        .glacierJobParameters(GlacierJobParameters.builder()
                            .tier(Tier.STANDARD)
                            .build())
                        .build())
                    .build();

                // days(1) and the STANDARD tier are minimal valid restore parameters. For a
                // non-archived object no restore job is expected to start.
                clientFactory.getS3Client().restoreObject(request);

                // Reaching this point is unexpected for non-archived test data
                log.info("RestoreObject succeeded (unexpected for non-archived object)");
                return pass(start, "RestoreObject API is supported");
            }
            catch (S3Exception e)
            {
                // Guards both a null error-details object and a null code, leaving "" so the
                // comparisons below are null-safe.
                String errorCode = (e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null)
                    ? e.awsErrorDetails().errorCode() : "";

                // InvalidObjectState means the call worked but the object wasn't archived — that's fine
                if ("InvalidObjectState".equals(errorCode))
                {
                    log.info("RestoreObject returned InvalidObjectState — API is implemented");
                    // Counted as a pass because the service parsed the request and judged the
                    // object's state, which shows the API exists.
                    return pass(start, "RestoreObject API is supported (InvalidObjectState for non-archived object is expected)");
                }

                // Only 501 or NotImplemented skip. A 403 or any other code reaches the rethrow and
                // fails.
                if (e.statusCode() == 501 || "NotImplemented".equals(errorCode))
                {
                    log.warn("RestoreObject not supported: {} (HTTP {})", errorCode, e.statusCode());
                    return skip(
                        "RestoreObject (Glacier) not supported by this S3-compatible system: "
                            + errorCode + " (HTTP " + e.statusCode() + ")",
                        "OPTIONAL: Glacier restore (restoreContentFromArchive) will not be available. "
                            + "This is an AWS-specific feature — expected to be unsupported on non-AWS S3-compatible systems.",
                        "No action needed. This feature is only relevant when using AWS S3 with Glacier or "
                            + "Glacier Deep Archive storage classes.");
                }

                // Re-throw other errors to be caught by the outer handler
                throw e;
            }
        },
        "Glacier restore operations will fail. Archived content cannot be restored to an accessible state.",
        "Verify the access key has s3:RestoreObject permission and the object is in a Glacier storage class.");
    }
}
