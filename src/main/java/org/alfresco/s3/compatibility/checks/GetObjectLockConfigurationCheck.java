/*
 * Queries the bucket's Object Lock configuration and turns the outcome into a result. A returned
 * configuration passes and reports the enabled status. A 404 or
 * ObjectLockConfigurationNotFoundError also passes, because the API answered. A 501 becomes an
 * optional skip. Any other S3Exception is rethrown out of the lambda passed to timed. No object
 * from earlier checks is needed, so this check reads nothing from the context.
 */
package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Checks whether the Object Lock configuration can be queried on the bucket.
 * <p>
 * The connector queries Object Lock configuration during initialization
 * to determine whether the bucket supports WORM features.
 * <p>
 * This check does NOT test <em>enabling</em>/disabling Object Lock on the bucket.
 * <p>
 * API: {@code GetObjectLockConfiguration} — GET /{bucket}?object-lock
 */
@S3Operation(S3ApiOperation.GET_OBJECT_LOCK_CONFIGURATION)
public class GetObjectLockConfigurationCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "GetObjectLockConfiguration";
    }

    @Override
    public String getDescription()
    {
        return "Check Object Lock configuration on bucket (GetObjectLockConfiguration API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        return timed(start ->
        {
            try
            {
                // Only the bucket name is set, because this is a bucket-level query.
                GetObjectLockConfigurationRequest request = GetObjectLockConfigurationRequest.builder()
                        .bucket(config.getBucketName())
                        .build();

                GetObjectLockConfigurationResponse response = clientFactory.getS3Client().getObjectLockConfiguration(request);
                // A response without a configuration object is reported as "not configured".
                // Otherwise the raw enabled value is shown as a string, so that values unknown to
                // the SDK enum are still displayed.
                String lockEnabled = response.objectLockConfiguration() != null
                        ? response.objectLockConfiguration().objectLockEnabledAsString()
                        : "not configured";

                log.info("GetObjectLockConfiguration succeeded: {}", lockEnabled);
                return pass(start, "Object Lock status: " + lockEnabled);
            }
            catch (S3Exception e)
            {
                // 404 / ObjectLockConfigurationNotFoundError means "not enabled" which is expected
                // for standard buckets — the API IS supported and responded correctly.
                if (e.statusCode() == 404 ||
                    "ObjectLockConfigurationNotFoundError".equals(e.awsErrorDetails().errorCode()))
                {
                    // This branch is tested before the 501 branch. Any 404 status passes here,
                    // whatever error code it carries.
                    log.info("GetObjectLockConfiguration: Object Lock not enabled (expected for standard buckets)");
                    return pass(start, "Object Lock not enabled on bucket (expected) — API is supported");
                }
                // Only 501 is treated as "unsupported" and skipped. A 405, unlike in the
                // version-ID checks, is not caught here and is rethrown.
                if (e.statusCode() == 501)
                {
                    log.warn("GetObjectLockConfiguration not supported: {}", e.getMessage());
                    return skip("Object Lock not supported by this S3-compatible system: "
                                + e.awsErrorDetails().errorCode(),
                            "OPTIONAL: WORM (Write Once Read Many) / Object Lock features will not be available. " +
                            "The connector will operate normally without Object Lock.",
                            "No action needed unless you require WORM compliance. " +
                            "Object Lock requires a storage system that implements the S3 Object Lock API.");
                }
                // Errors such as 403 propagate out of the lambda, so timed handles them along with
                // the trailing impact and remediation messages.
                throw e;
            }
        },
        "The connector queries Object Lock configuration during initialization. " +
        "This failure may prevent the connector from detecting WORM-enabled buckets.",
        "Grant s3:GetObjectLockConfiguration IAM permission, or use a bucket without Object Lock enabled.");
    }
}
