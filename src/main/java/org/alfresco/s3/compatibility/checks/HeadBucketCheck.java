/*
 * Confirms that the configured bucket exists and can be reached by sending a single HeadBucket
 * request inside timed. Reaching the pass means only that the call returned without throwing. Any
 * exception leaves the lambda, and timed handles it with the two trailing messages.
 */
package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.HeadBucketRequest;

/**
 * Checks whether the specified bucket exists and is accessible.
 * <p>
 * The connector calls {@code HeadBucket} at startup to validate the bucket name.
 */
@S3Operation(S3ApiOperation.HEAD_BUCKET)
public class HeadBucketCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "HeadBucket";
    }

    @Override
    public String getDescription()
    {
        return "Check if a bucket exists (HeadBucket API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        return timed(start ->
        {
            // The response is not read. Success is judged only by the call returning instead of
            // throwing.
            clientFactory.getS3Client().headBucket(
                    HeadBucketRequest.builder()
                            .bucket(config.getBucketName())
                            .build());
            log.info("HeadBucket succeeded for bucket '{}'", config.getBucketName());
            return pass(start, "Bucket '" + config.getBucketName() + "' exists and is accessible");
        },
        "CRITICAL: The connector cannot start — bucket existence check failed. " +
        "All content operations will fail.",
        "Verify: (1) the bucket '" + config.getBucketName() + "' exists, " +
        "(2) the endpoint URL is correct, " +
        "(3) the access key has s3:ListBucket permission, " +
        "(4) --force-path-style is set correctly for your storage system.");
    }
}
