package org.alfresco.s3.compatibility.checks;

import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationResponse;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Check: GetBucketLifecycleConfiguration
 *
 * <p>Verifies that the S3 endpoint supports the GetBucketLifecycleConfiguration API.</p>
 *
 * <h3>Why it matters for the Alfresco S3 Connector</h3>
 * <p>The connector reads the current lifecycle configuration before adding its own
 *   rules, such as the multipart upload cleanup rule.</p>
 *
 */
@S3Operation(S3ApiOperation.GET_BUCKET_LIFECYCLE_CONFIGURATION)
public class GetBucketLifecycleConfigurationCheck extends AbstractS3Check
{
    @Override
    public String getName()
    {
        return "GetBucketLifecycleConfiguration";
    }

    @Override
    public String getDescription()
    {
        return "Read bucket lifecycle configuration (GetBucketLifecycleConfiguration API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context)
    {
        // An S3 error other than a 404 for the configuration or a 501 is rethrown to timed, for
        // example a 403 from missing permissions or a 404 for a missing bucket.
        return timed(start ->
        {
            try
            {
                // Read the bucket's lifecycle configuration to see if any lifecycle rules currently exist on the bucket
                GetBucketLifecycleConfigurationRequest lifecycleRequest =
                        GetBucketLifecycleConfigurationRequest.builder()
                                .bucket(config.getBucketName()).build();

                GetBucketLifecycleConfigurationResponse lifecycleResponse =
                        clientFactory.getS3Client().getBucketLifecycleConfiguration(lifecycleRequest);

                // The rule count is only reported; the rules themselves are not inspected.
                List<LifecycleRule> rules = lifecycleResponse.rules();
                log.info("GetBucketLifecycleConfiguration succeeded: {} rule(s)", rules.size());
                return pass(start, "Retrieved " + rules.size() + " lifecycle rule(s) from bucket '"
                                    + config.getBucketName() + "'");
            }
            catch (S3Exception e)
            {
                // A 404 other than NoSuchBucket means the bucket has no lifecycle configuration.
                // The API answered, so the check passes.
                if (e.statusCode() == 404 && !"NoSuchBucket".equals(e.awsErrorDetails().errorCode()))
                {
                    log.info("GetBucketLifecycleConfiguration: no lifecycle configuration "
                             + "(expected for new buckets)");
                    return pass(start, "No lifecycle configuration found (expected for "
                                       + "new buckets) — API is supported");
                }
                else if (e.statusCode() == 501)
                {
                    log.warn("GetBucketLifecycleConfiguration not supported: {}", e.getMessage());
                    // A 501 gives SKIP rather than FAIL, because the feature is optional for the
                    // connector. Its duration is recorded as 0.
                    return skip("Bucket lifecycle configuration not supported by this "
                                + "S3-compatible system: " + e.awsErrorDetails().errorCode(),
                              "OPTIONAL: The connector reads existing lifecycle rules before "
                              + "adding its own. Without this API, the connector cannot manage "
                              + "multipart upload cleanup rules.",
                              "No action needed if you do not use connector.s3."
                              + "abortIncompleteMultipartUploadDays. Set it to 0 to disable.");
                }
                // Every other S3 error ends up as a FAIL result carrying the lifecycle-overwrite
                // impact text.
                throw e;
            }
        }, "The connector reads existing lifecycle rules during bucket initialization. "
           + "This failure may cause the connector to overwrite existing lifecycle rules.",
           "Grant s3:GetLifecycleConfiguration IAM permission.");
    }
}
