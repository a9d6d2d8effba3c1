package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;

/**
 * Check: CreateBucket
 *
 * <p>Verifies that the S3 endpoint supports the CreateBucket API.</p>
 *
 * <h3>Why it matters for the Alfresco S3 Connector</h3>
 * <p>Optional — the connector auto-creates the bucket on first startup if it
 *   does not exist. If this API is not supported, the bucket must be
 *   pre-created manually before starting Alfresco.</p>
 *
 */
@S3Operation(S3ApiOperation.CREATE_BUCKET)
public class CreateBucketCheck extends AbstractS3Check
{
    private static final String TEST_BUCKET_SUFFIX = "-compat-verify-tmp";

    @Override
    public String getName()
    {
        return "CreateBucket";
    }

    @Override
    public String getDescription()
    {
        return "Create a new bucket (CreateBucket API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context)
    {
        // The temporary name is derived from the configured bucket, so "content" becomes
        // "content-compat-verify-tmp". The same name is used on every run.
        String tmpBucket = config.getBucketName() + TEST_BUCKET_SUFFIX;

        return timed(start ->
        {
            try
            {
                // Create a temporary bucket by appending a test suffix
                try
                {
                    clientFactory.getS3Client().createBucket(CreateBucketRequest.builder()
                            .bucket(tmpBucket).build());
                }
                catch (BucketAlreadyOwnedByYouException e)
                {
                    // An earlier run with cleanup off left the bucket; S3 reports that it was
                    // already created, so it is used as the created bucket.
                }
                // headBucket below throws if the new bucket cannot be seen, and that sends control
                // to the catch block.
                log.info("Created temporary bucket '{}'", tmpBucket);

                // Verify the created bucket exists using HeadBucket
                clientFactory.getS3Client().headBucket(
                        HeadBucketRequest.builder().bucket(tmpBucket).build());

                // Clean up the test bucket if cleanup mode enabled
                if (config.isCleanup())
                {
                    clientFactory.getS3Client().deleteBucket(
                            DeleteBucketRequest.builder().bucket(tmpBucket).build());
                    log.info("Deleted temporary bucket '{}'", tmpBucket);
                }

                // " & deleted" is added only when cleanup mode removed the bucket.
                return pass(start, "Bucket '" + tmpBucket + "' created"
                                   + (config.isCleanup() ? " & deleted" : ""));
            }
            catch (Exception e)
            {
                // Try to remove the temporary bucket on failure
                try
                {
                    // Deletion is attempted on every failure, even when createBucket itself
                    // failed. In that case the delete error is swallowed.
                    clientFactory.getS3Client().deleteBucket(
                            DeleteBucketRequest.builder().bucket(tmpBucket).build());
                }
                catch (Exception ignore) { /* best-effort cleanup */ }
                // The rethrow lets timed record the failure with the impact and remediation text
                // below.
                throw e;
            }
        }, "The connector auto-creates the bucket on first startup if it does not exist. "
           + "If CreateBucket is not supported, the bucket must be pre-created manually.",
           "Pre-create the bucket '" + config.getBucketName()
           + "' before starting Alfresco, or grant the s3:CreateBucket IAM permission.");
    }
}
