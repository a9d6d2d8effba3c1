/*
 * Creates an Object Lock-enabled bucket named after the configured bucket, uploads one object with
 * GOVERNANCE retention set inline on the PutObject call, and passes with the result of checking
 * its content. S3 errors become a skip when the code or status marks Object Lock as unsupported or
 * access as denied, and a fail otherwise. The finally block always calls the cleanup, which runs
 * only when cleanup is enabled. It deletes each listed version with governance bypass, then the
 * delete markers, then the bucket, and logs failures instead of throwing them.
 */
package org.alfresco.s3.compatibility.checks;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ObjectLockMode;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Verifies WORM retention can be set on object upload (inline Object Lock parameters).
 *
 * <p>Objects may be uploaded with Object Lock parameters directly on the PutObject call
 * (objectLockMode + objectLockRetainUntilDate).
 * This requires the S3-compatible system to support inline object lock parameters on upload.
 * Multipart uploads to Object Lock-enabled buckets may fail without this.
 *
 * <p>Uses a temporary Object Lock-enabled bucket named {bucket}-retention-verify and cleans it
 * up (with governance bypass and version purge) in the {@code finally} block.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT)
public class PutObjectWithRetentionCheck extends AbstractS3Check
{
    /**
     * Appended to the configured bucket name, so a bucket "docs" gives the lock bucket
     * "docs-retention-verify".
     */
    private static final String LOCK_BUCKET_SUFFIX = "-retention-verify";
    /**
     * The UUID is chosen once, when the class loads, so every run in the same JVM uploads the same
     * text; its UTF-8 bytes are what the content check compares against.
     */
    private static final String TEST_CONTENT =
        "Alfresco S3 Compatibility - retention test - " + UUID.randomUUID();

    @Override
    public String getName()
    {
        return "PutObjectWithRetention";
    }

    @Override
    public String getDescription()
    {
        return "Upload object with inline Object Lock retention (PutObject API — WORM retention on upload)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // The client and the names are obtained before the try, so an exception here leaves
        // execute without reaching the finally cleanup.
        S3Client s3 = clientFactory.getS3Client();
        String lockBucket = config.getBucketName() + LOCK_BUCKET_SUFFIX;
        // A fresh UUID per run keeps a reused bucket from colliding with an object left by an
        // earlier run.
        String objectKey = "s3-compat-verify/retention-" + UUID.randomUUID() + ".bin";
        // Passed to pass and fail for timing; the skip results are built without it.
        long start = System.currentTimeMillis();

        try
        {
            log.info("Creating temporary Object Lock bucket '{}' for retention test", lockBucket);
            try
            {
                // Enabling Object Lock at creation also turns on versioning in S3, which is why
                // cleanup has to remove versions and delete markers rather than plain keys.
                s3.createBucket(CreateBucketRequest.builder()
                    .bucket(lockBucket)
                    .objectLockEnabledForBucket(true)
                    .build());
            }
            catch (BucketAlreadyOwnedByYouException e)
            {
                // An earlier run with cleanup off left the bucket; it is reused.
                log.info("Reusing temporary Object Lock bucket '{}'", lockBucket);
            }

            // A run at 10:00 retains the object until 10:00 the next day; until then it can only
            // be deleted with a governance bypass.
            Instant retainUntilDate = Instant.now().plus(1, ChronoUnit.DAYS);

            // GOVERNANCE rather than COMPLIANCE mode is what lets the cleanup remove the locked
            // version early.
            PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(lockBucket)
                .key(objectKey)
                .contentType("application/octet-stream")
                .objectLockMode(ObjectLockMode.GOVERNANCE)
                .objectLockRetainUntilDate(retainUntilDate)
                .build();

            PutObjectResponse putResponse = s3.putObject(
                putRequest,
                RequestBody.fromString(TEST_CONTENT));

            // Used only for logging, so a system that returns no version ID still passes.
            String versionId = putResponse.versionId();
            log.info("PutObjectWithRetention OK: key='{}', versionId='{}'", objectKey, versionId);

            String verification = verifyContent(s3, lockBucket, objectKey,
                TEST_CONTENT.getBytes(StandardCharsets.UTF_8));

            // Instant.toString renders the retention date in ISO-8601 UTC in the result detail.
            return pass(start,
                "GOVERNANCE retention until " + retainUntilDate,
                verification);
        }
        catch (S3Exception e)
        {
            // Without error details the code is empty, matches none of the names below, and only
            // the status codes decide.
            String errorCode = e.awsErrorDetails() != null
                ? e.awsErrorDetails().errorCode() : "";

            // Object Lock is not supported by the storage system
            if ("ObjectLockConfigurationNotFoundError".equals(errorCode)
                || "InvalidRequest".equals(errorCode)
                || "NotImplemented".equals(errorCode)
                || e.statusCode() == 501
                || e.statusCode() == 405)
            {
                log.info("PutObjectWithRetention not available: {} ({}) — Object Lock not supported",
                    errorCode, e.statusCode());
                return skip(
                    "Object Lock retention on upload not supported by this S3-compatible system: " + errorCode,
                    "OPTIONAL: Inline retention headers (objectLockMode/objectLockRetainUntilDate) on "
                        + "PutObject are not supported. Multipart uploads to Object Lock-enabled buckets "
                        + "may fail without this workaround.",
                    "No action needed if you are not using Object Lock. If you need Object Lock, verify "
                        + "your storage system supports PutObject with inline retention parameters.");
            }
            // Reached only when the unsupported branch did not match, so a 403 carrying one of
            // those error codes is reported as unsupported instead.
            if (e.statusCode() == 403)
            {
                log.info("PutObjectWithRetention access denied: {}", errorCode);
                return skip("PutObjectWithRetention returned AccessDenied — insufficient permissions: " + errorCode,
                    "OPTIONAL: Retention cannot be set on objects during upload due to insufficient permissions.",
                    "Grant s3:PutObject with Object Lock permissions if WORM retention on upload is required.");
            }

            log.error("{} failed", getName(), e);
            // Any other S3 error, such as a bucket creation refused for a reason other than
            // existing ownership, is a fail.
            return fail(start, "PutObjectWithRetention failed", e.getMessage(),
                "Object Lock retention on upload will fail. Multipart uploads to Object Lock-enabled buckets may break.",
                "Check Object Lock is enabled on the bucket and the access key has the required permissions.");
        }
        catch (Exception e)
        {
            // Covers non-S3 failures in the try, including those from the content check.
            log.error("{} failed", getName(), e);
            return fail(start, "PutObjectWithRetention failed", e.getMessage(),
                "Object Lock retention on upload will fail.",
                "Check Object Lock is enabled on the bucket and the access key has the required permissions.");
        }
        finally
        {
            // Runs after every return path above, so the skip and fail cases also remove the
            // bucket when cleanup is on.
            cleanupRetentionBucket(s3, lockBucket, config.isCleanup());
        }
    }

    /**
     * Bypass GOVERNANCE retention, delete all versions, then delete the temporary Object Lock bucket.
     */
    private void cleanupRetentionBucket(S3Client s3, String bucketName, boolean cleanup)
    {
        // A bucket left here makes the next run reach the BucketAlreadyOwnedByYouException branch
        // and reuse it.
        if (!cleanup)
        {
            log.info("Cleanup disabled — leaving temporary retention bucket '{}'", bucketName);
            return;
        }

        try
        {
            // A single call with no pagination. The bucket holds only the objects this check
            // wrote, so the first page covers them.
            ListObjectVersionsResponse versions = s3.listObjectVersions(
                ListObjectVersionsRequest.builder().bucket(bucketName).build());

            if (versions.versions() != null)
            {
                // Each deletion has its own try, so one failed version does not stop the rest; any
                // version left behind makes the bucket deletion fail below.
                versions.versions().forEach(v ->
                {
                    try
                    {
                        // bypassGovernanceRetention=true allows GOVERNANCE mode versions to be
                        // deleted before their retention date.
                        s3.deleteObject(DeleteObjectRequest.builder()
                            .bucket(bucketName)
                            .key(v.key())
                            .versionId(v.versionId())
                            .bypassGovernanceRetention(true)
                            .build());
                    }
                    catch (Exception ex)
                    {
                        log.warn("Failed to delete version {}:{} — {}", v.key(), v.versionId(), ex.getMessage());
                    }
                });
            }
            if (versions.deleteMarkers() != null)
            {
                versions.deleteMarkers().forEach(dm ->
                {
                    try
                    {
                        // No bypass flag is set here, since a delete marker carries no retention.
                        s3.deleteObject(DeleteObjectRequest.builder()
                            .bucket(bucketName)
                            .key(dm.key())
                            .versionId(dm.versionId())
                            .build());
                    }
                    catch (Exception ex)
                    {
                        log.warn("Failed to delete marker {}:{} — {}", dm.key(), dm.versionId(), ex.getMessage());
                    }
                });
            }

            // Succeeds only when every version and marker is gone; otherwise the exception goes to
            // the outer catch.
            s3.deleteBucket(DeleteBucketRequest.builder().bucket(bucketName).build());
            log.info("Deleted temporary retention bucket '{}'", bucketName);
        }
        catch (Exception e)
        {
            // Catching here keeps a cleanup failure from replacing the result already returned by
            // execute.
            log.warn("Failed to clean up temporary retention bucket '{}': {}",
                bucketName, e.getMessage());
        }
    }
}
