/*
 * Tests legal hold support in a separate bucket created with Object Lock enabled and named after
 * the configured bucket. It uploads one object, verifies its bytes, sets the legal hold ON and
 * then OFF on that object's version, and passes if every step succeeds. S3 errors that signal
 * missing Object Lock support or permission become skips; other errors become failures. Whatever
 * the outcome, finally runs cleanupLockBucket. When cleanup is enabled, it deletes each listed
 * version and delete marker and then the bucket, logging errors rather than throwing them.
 */
package org.alfresco.s3.compatibility.checks;

import java.nio.charset.StandardCharsets;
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
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHold;
import software.amazon.awssdk.services.s3.model.ObjectLockLegalHoldStatus;
import software.amazon.awssdk.services.s3.model.PutObjectLegalHoldRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Places and removes a legal hold on an object (WORM/Object Lock).
 * Creates a temporary Object Lock bucket, uploads a test object,
 * then puts/removes a legal hold and deletes the temporary bucket.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT_LEGAL_HOLD)
public class PutObjectLegalHoldCheck extends AbstractS3Check {

    private static final String LOCK_BUCKET_SUFFIX = "-objlock-verify";
    private static final String TEST_CONTENT = "Alfresco S3 Compatibility Verification Tool - legal hold test";

    @Override
    public String getName() {
        return "PutObjectLegalHold";
    }

    @Override
    public String getDescription() {
        return "Place and remove a legal hold on an object (PutObjectLegalHold API — WORM/Object Lock)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context) {
        S3Client s3 = clientFactory.getS3Client();
        // Appends the suffix to the configured name, so 'docs' gives 'docs-objlock-verify', and
        // the main bucket never takes part in the lock test.
        String lockBucket = config.getBucketName() + LOCK_BUCKET_SUFFIX;
        // A random key keeps this object apart from any left in a reused bucket by earlier runs.
        String objectKey = "s3-compat-verify/legal-hold-" + UUID.randomUUID() + ".bin";
        long start = System.currentTimeMillis();

        try {
            // Step 1: Create a temporary bucket with Object Lock enabled
            log.info("Creating temporary Object Lock bucket '{}'", lockBucket);
            // Object Lock can only be requested when the bucket is created. Under S3 rules it also
            // enables versioning, which is why the upload below can return a version id.
            CreateBucketRequest bucketRequest = CreateBucketRequest.builder()
                    .bucket(lockBucket)
                    .objectLockEnabledForBucket(true)
                    .build();
            // Any other creation error reaches the outer S3Exception catch and is classified
            // there.
            try {
                s3.createBucket(bucketRequest);
            } catch (BucketAlreadyOwnedByYouException e) {
                // An earlier run with cleanup off left the bucket; it is reused.
                log.info("Reusing temporary Object Lock bucket '{}'", lockBucket);
            }

            // Step 2: Put an object — capture versionId
            PutObjectResponse putResponse = s3.putObject(
                    PutObjectRequest.builder()
                            .bucket(lockBucket)
                            .key(objectKey)
                            .contentType("application/octet-stream")
                            .build(),
                    RequestBody.fromString(TEST_CONTENT));
            // versionId is null when the service reports none. The hold requests then address the
            // object by key alone.
            String versionId = putResponse.versionId();
            log.info("Uploaded test object '{}' to lock bucket, versionId='{}'", objectKey, versionId);

            // Step 2b: Verify content round-trip
            String verification = verifyContent(s3, lockBucket, objectKey, TEST_CONTENT.getBytes(StandardCharsets.UTF_8));

            // Step 3: Put a legal hold ON (with versionId if available)
            PutObjectLegalHoldRequest.Builder holdOnBuilder = PutObjectLegalHoldRequest.builder()
                    .bucket(lockBucket)
                    .key(objectKey)
                    .legalHold(ObjectLockLegalHold.builder().status(ObjectLockLegalHoldStatus.ON).build());
            if (versionId != null) holdOnBuilder.versionId(versionId);
            // Setting the hold ON and then OFF, in this order, leaves the version unprotected, so
            // cleanup can delete it afterwards.
            s3.putObjectLegalHold(holdOnBuilder.build());
            log.info("LegalHold ON OK: key='{}', versionId='{}'", objectKey, versionId);

            // Step 4: Remove the legal hold (OFF, with versionId if available)
            PutObjectLegalHoldRequest.Builder holdOffBuilder = PutObjectLegalHoldRequest.builder()
                    .bucket(lockBucket)
                    .key(objectKey)
                    .legalHold(ObjectLockLegalHold.builder().status(ObjectLockLegalHoldStatus.OFF).build());
            if (versionId != null) holdOffBuilder.versionId(versionId);
            s3.putObjectLegalHold(holdOffBuilder.build());
            log.info("LegalHold OFF OK: key='{}'", objectKey);

            return pass(start, "Legal hold toggled ON→OFF", verification);
        } catch (S3Exception e) {
            // Object Lock may not be supported by the S3-compatible system
            String errorCode = e.awsErrorDetails() != null
                    ? e.awsErrorDetails().errorCode() : "";
            // These codes and statuses are read as Object Lock being unsupported and yield a skip.
            // For example, a 501 from createBucket skips the check before any upload is made.
            if ("ObjectLockConfigurationNotFoundError".equals(errorCode)
                    || "InvalidRequest".equals(errorCode)
                    || "NotImplemented".equals(errorCode)
                    || e.statusCode() == 501
                    || e.statusCode() == 405) {
                log.info("PutObjectLegalHold not available: {} ({}) — Object Lock not supported", errorCode, e.statusCode());
                return skip(
                        "Object Lock not supported by this S3-compatible system: " + errorCode,
                        "OPTIONAL: WORM legal hold operations will not be available. The connector will operate normally without Object Lock.",
                        "No action needed unless you require WORM compliance with legal hold capabilities.");
            }
            // A 403 from any step, including bucket creation, is also reported as a skip, because
            // Object Lock permissions are treated as optional.
            if (e.statusCode() == 403) {
                // Access denied — likely missing IAM permissions
                log.info("PutObjectLegalHold access denied: {}", errorCode);
                return skip(
                        "PutObjectLegalHold returned AccessDenied — insufficient permissions for Object Lock: " + errorCode,
                        "OPTIONAL: Legal hold cannot be placed on objects due to insufficient permissions.",
                        "Grant s3:PutObjectLegalHold IAM permission if Object Lock legal holds are required.");
            }
            // Any remaining S3 error, such as a 404 or 500 from any step, fails the check.
            log.error("{} failed", getName(), e);
            return fail(start,
                    "PutObjectLegalHold failed",
                    e.getMessage(),
                    "Object Lock legal hold operations will fail. The connector cannot place or remove legal holds on content.",
                    "Check Object Lock is enabled on the bucket and the access key has s3:PutObjectLegalHold permission.");
        } catch (Exception e) {
            // Errors that are not S3Exceptions, such as client-side exceptions, also fail the
            // check, with a shorter impact text.
            log.error("{} failed", getName(), e);
            return fail(start,
                    "PutObjectLegalHold failed",
                    e.getMessage(),
                    "Object Lock legal hold operations will fail.",
                    "Check Object Lock is enabled on the bucket and the access key has s3:PutObjectLegalHold permission.");
        } finally {
            // The result is computed before this runs, and cleanup catches its own errors, so it
            // cannot replace a pass, skip or failure.
            cleanupLockBucket(s3, lockBucket, config.isCleanup());
        }
    }

    /**
     * When cleanup is off, it only logs and returns, leaving the bucket so the next run's
     * createBucket reuses it.
     */
    private void cleanupLockBucket(S3Client s3, String bucketName, boolean cleanup) {
        if (!cleanup) {
            log.info("Cleanup disabled — leaving temporary Object Lock bucket '{}'", bucketName);
            return;
        }
        // Makes one listing call. Each version and delete marker it returns is deleted by version
        // id, which removes it permanently instead of adding a new delete marker.
        try {
            // Delete all versions and delete markers before removing the bucket
            ListObjectVersionsResponse versions = s3.listObjectVersions(
                    ListObjectVersionsRequest.builder()
                            .bucket(bucketName).build());
            if (versions.versions() != null) {
                versions.versions().forEach(v -> {
                    // Each delete has its own catch, so one failure, such as a version still under
                    // a hold, is logged and the loop moves on to the next.
                    try {
                        s3.deleteObject(DeleteObjectRequest.builder()
                                .bucket(bucketName).key(v.key()).versionId(v.versionId()).build());
                    } catch (Exception ex) {
                        log.warn("Failed to delete version {}:{} — {}", v.key(), v.versionId(), ex.getMessage());
                    }
                });
            }
            if (versions.deleteMarkers() != null) {
                versions.deleteMarkers().forEach(dm -> {
                    try {
                        s3.deleteObject(DeleteObjectRequest.builder()
                                .bucket(bucketName).key(dm.key()).versionId(dm.versionId()).build());
                    } catch (Exception ex) {
                        log.warn("Failed to delete marker {}:{} — {}", dm.key(), dm.versionId(), ex.getMessage());
                    }
                });
            }
            // Deleting the bucket fails if any version remains, and that error, like any other
            // here, is only logged.
            s3.deleteBucket(DeleteBucketRequest.builder().bucket(bucketName).build());
            log.info("Deleted temporary Object Lock bucket '{}'", bucketName);
        } catch (Exception e) {
            log.warn("Failed to clean up temporary Object Lock bucket '{}': {}", bucketName, e.getMessage());
        }
    }
}
