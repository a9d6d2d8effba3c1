/*
 * Reads the metadata of one specific version of the shared test object, using the key from
 * "testObjectKey" and the version ID that ListObjectVersionsCheck stores under
 * "testObjectVersionId". If either value is missing, the check skips before any request. On
 * success it passes and reports size, content type and last-modified time. A 501 or 405 status, or
 * a NoSuchVersion error, becomes an optional skip. Other S3Exceptions are rethrown out of the
 * lambda given to timed.
 */
package org.alfresco.s3.compatibility.checks;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Checks the ability to read metadata of a specific object version using the versionId parameter.
 * <p>
 * The connector uses {@code HeadObject} with a versionId when Object Lock (WORM) is enabled,
 * to read metadata for a specific version rather than the current version.
 * Depends on {@link ListObjectVersionsCheck} providing the versionId via test context.
 */
@S3Operation(S3ApiOperation.HEAD_OBJECT)
public class HeadObjectByVersionIdCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "HeadObjectByVersionId";
    }

    @Override
    public String getDescription()
    {
        return "Read metadata for a specific object version by versionId (HeadObject API — WORM/Object Lock read path)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // Both values must have been put into the context by earlier checks. The version ID stays
        // null if listing found no versions.
        String objectKey = context.get("testObjectKey", String.class);
        String versionId = context.get("testObjectVersionId", String.class);

        // The key is tested first, so when both are missing the message points to PutObject.
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }
        if (versionId == null)
        {
            return skip("Skipped: no version ID available (ListObjectVersions must run first " +
                        "and bucket versioning must be enabled)");
        }

        return timed(start ->
        {
            try
            {
                // The versionId parameter makes the request target that exact version's metadata
                // rather than the current version.
                HeadObjectRequest request = HeadObjectRequest.builder()
                        .bucket(config.getBucketName())
                        .key(objectKey)
                        .versionId(versionId)
                        .build();
                HeadObjectResponse response = clientFactory.getS3Client().headObject(request);

                // No body is downloaded, so the size shown is the reported content length of that
                // version, not a count of bytes received.
                log.info("HeadObjectByVersionId succeeded: key='{}', versionId='{}', size={}, lastModified={}",
                         objectKey, versionId, response.contentLength(), response.lastModified());
                return pass(start, "Version metadata: versionId='" + versionId
                                   + "', size=" + response.contentLength()
                                   + ", contentType=" + response.contentType()
                                   + ", lastModified=" + response.lastModified());
            }
            catch (S3Exception e)
            {
                // These three cases are classified exactly as in the GetObject-by-version check.
                // For example, a 405 skips, while a 403 is rethrown.
                if (e.statusCode() == 501 ||
                    e.statusCode() == 405 ||
                    "NoSuchVersion".equals(e.awsErrorDetails().errorCode()))
                {
                    log.warn("HeadObjectByVersionId not supported: {} ({})",
                             e.awsErrorDetails().errorCode(), e.statusCode());
                    return skip("Version-qualified HeadObject not supported: "
                                + e.awsErrorDetails().errorCode(),
                            "OPTIONAL: WORM/Object Lock metadata read path will not work. " +
                            "The connector reads version-specific metadata when Object Lock is enabled.",
                            "No action needed if you are not using Object Lock.");
                }
                // Any other error escapes the lambda into timed.
                throw e;
            }
        },
        "WORM/Object Lock version-specific metadata reads will fail.",
        "Ensure bucket versioning is enabled and the access key has s3:GetObject permission.");
    }
}
