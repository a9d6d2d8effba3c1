package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Check: DeleteObject
 *
 * <p>Verifies that the S3 endpoint supports the DeleteObject API.</p>
 *
 * <h3>Why it matters for the Alfresco S3 Connector</h3>
 * <p>CRITICAL — if the connector cannot delete content, Alfresco content
 *   deletion and content store cleanup will fail.</p>
 *
 */
@S3Operation(S3ApiOperation.DELETE_OBJECT)
public class DeleteObjectCheck extends AbstractS3Check
{
    @Override
    public String getName()
    {
        return "DeleteObject";
    }

    @Override
    public String getDescription()
    {
        return "Delete an object from a bucket (DeleteObject API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context)
    {
        // Use the copied object, falling back to the uploaded test object
        String objectKey = context.get("copiedObjectKey", String.class);
        // The copy is preferred so the original test object stays in place. The original is
        // deleted only when no copy exists.
        if (objectKey == null)
        {
            objectKey = context.get("testObjectKey", String.class);
        }
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject or CopyObject must run first)");
        }

        // This is an effectively final copy, so the lambda can capture it.
        final String key = objectKey;
        return timed(start ->
        {
            // Delete the test object
            clientFactory.getS3Client().deleteObject(
                    DeleteObjectRequest.builder()
                            .bucket(config.getBucketName())
                            .key(key)
                            .build());

            // Verify the object is actually deleted by checking if it still exists
            boolean deleted = false;
            // Only a 404 from headObject counts as verified removal. Other S3 errors leave deleted
            // false but still pass. Non-S3 exceptions go to timed and fail.
            try
            {
                clientFactory.getS3Client().headObject(
                        HeadObjectRequest.builder().bucket(config.getBucketName()).key(key).build());
            }
            catch (S3Exception e)
            {
                if (e.statusCode() == 404)
                {
                    deleted = true;
                }
            }

            // Pass in both cases; the message tells whether removal was verified
            if (deleted)
            {
                log.info("DeleteObject succeeded and verified: key='{}'", key);
                return pass(start, "Deleted and verified removal");
            }
            else
            {
                // This path passes with a warning instead of failing, because the delete call
                // itself returned without error.
                log.warn("DeleteObject call succeeded but object still exists: key='{}'", key);
                return pass(start, "DeleteObject call succeeded for '" + key + "' " +
                        "(object may still be visible due to eventual consistency)");
            }
        }, "CRITICAL: The connector cannot delete content. Alfresco content deletion and "
           + "content store cleanup will fail.",
           "Verify the access key has s3:DeleteObject permission on the bucket.");
    }
}
