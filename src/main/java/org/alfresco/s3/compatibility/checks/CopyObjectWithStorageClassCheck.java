package org.alfresco.s3.compatibility.checks;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * Check: CopyObjectWithStorageClass
 * <p>
 * Verifies that the S3 endpoint supports copying an object in-place with an
 * explicit storage class that the connector relies on for content archival.
 * <p>
 * Why: the connector's {@code sendContentToArchive()} path uses
 * {@code CopyObject} with a storage class to move objects from the default
 * storage class to e.g. {@code GLACIER} or {@code DEEP_ARCHIVE}. If this
 * fails, archiving can fail.
 * MinIO supports only STANDARD and REDUCED_REDUNDANCY so these
 * archive storage classes will not work there.
 * <p>
 * Technical details:
 * <ol>
 *   <li>Reuse the copied object from the context, or the uploaded test object</li>
 *   <li>Copy it in place to STANDARD_IA storage class</li>
 *   <li>Copy it in place to GLACIER storage class</li>
 *   <li>Copy it in place to DEEP_ARCHIVE storage class</li>
 *   <li>Report the per-class results comma-separated; PASS if at least one storage class works, FAIL otherwise.</li>
 * </ol>
 */
@S3Operation(S3ApiOperation.COPY_OBJECT)
public class CopyObjectWithStorageClassCheck extends AbstractS3Check
{
    /**
     * Storage classes such as STANDARD_IA, GLACIER and DEEP_ARCHIVE are the ones the
     * connector relies on when configuring its archive destinations.
     */
    private static final StorageClass[] CONNECTOR_STORAGE_CLASSES = {
            StorageClass.STANDARD_IA, StorageClass.GLACIER, StorageClass.DEEP_ARCHIVE
    };

    @Override
    public String getName()
    {
        return "CopyObjectWithStorageClass";
    }

    @Override
    public String getDescription()
    {
        return "In-place copy with storage class change (CopyObject API — archive pattern: "
               + "STANDARD_IA, GLACIER, DEEP_ARCHIVE)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context)
    {
        // The copy is preferred, so storage-class transitions do not touch the original test
        // object while one is available.
        String objectKey = context.get("copiedObjectKey", String.class);
        if (objectKey == null)
        {
            objectKey = context.get("testObjectKey", String.class);
        }
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject or CopyObject must run first)");
        }

        final String key = objectKey;
        // This method is not wrapped in timed. One start time covers all three attempts, and only
        // S3Exception is caught per class; any other exception leaves execute.
        long start = System.currentTimeMillis();
        List<String> results = new ArrayList<>();
        int successCount = 0;
        int failCount = 0;

        // Each class is tried independently in the order STANDARD_IA, GLACIER, DEEP_ARCHIVE. A
        // failure for one class does not stop the next.
        for (StorageClass sc : CONNECTOR_STORAGE_CLASSES)
        {
            String scName = sc.toString();
            try
            {
                // Source and destination are the same key, so the copy only changes the object's
                // storage class in place.
                CopyObjectRequest storageCopyRequest = CopyObjectRequest.builder()
                        .sourceBucket(config.getBucketName())
                        .sourceKey(key)
                        .destinationBucket(config.getBucketName())
                        .destinationKey(key)
                        .storageClass(sc)
                        .build();

                clientFactory.getS3Client().copyObject(storageCopyRequest);
                log.info("CopyObjectWithStorageClass succeeded: key='{}', storageClass={}", key, scName);
                results.add(scName + "=PASS");
                successCount++;

                // Restore to STANDARD so later checks that need to read the copied object will succeed.
                // A failing restore is swallowed since it does not affect the storage class result.
                restoreToStandard(clientFactory, config, key);
            }
            catch (S3Exception e)
            {
                // Only the second branch counts as a failure: a class the endpoint does not support
                // is reported but not failed, so all-unsupported reaches the not-supported result.
                if (isStorageClassNotSupported(e))
                {
                    log.warn("CopyObjectWithStorageClass not supported for {}: {} (HTTP {})",
                            scName, e.awsErrorDetails().errorCode(), e.statusCode());
                    results.add(scName + "=FAIL (" + e.awsErrorDetails().errorCode() + ")");
                }
                else
                {
                    log.error("CopyObjectWithStorageClass failed for {}: {} (HTTP {})",
                            scName, e.awsErrorDetails().errorCode(), e.statusCode());
                    results.add(scName + "=FAIL (" + e.awsErrorDetails().errorCode()
                                + ", HTTP " + e.statusCode() + ")");
                    failCount++;
                }
            }
        }

        // An example result is "STANDARD_IA=PASS, GLACIER=FAIL (InvalidStorageClass),
        // DEEP_ARCHIVE=FAIL (InvalidStorageClass)".
        String detail = String.join(", ", results);

        // A single working storage class is enough for PASS; the per-class detail still lists
        // every failure.
        if (successCount > 0)
        {
            return pass(start, "Storage class transitions: [" + detail + "]");
        }
        else if (failCount > 0)
        {
            return fail(start,
                    "Storage class transitions failed: [" + detail + "]",
                    detail,
                    "The connector's archive feature (sendContentToArchive) will fail. "
                    + "In-place storage class transitions are not working.",
                    "Verify the storage system supports CopyObject with StorageClass parameter "
                    + "and the access key has s3:PutObject and s3:GetObject permissions.");
        }
        else
        {
            return fail(start,
                    "Storage class transitions not supported: [" + detail + "]",
                    detail,
                    "The connector's archive feature (sendContentToArchive) will not be available. "
                    + "Content will remain in the default storage class and cannot be moved to GLACIER, "
                    + "STANDARD_IA, etc.",
                    "This is expected for MinIO (only supports STANDARD and REDUCED_REDUNDANCY). "
                    + "No action needed if you do not use Alfresco's content archival feature.");
        }
    }

    // For these cases the operation is unsupported rather than an access/permission failure:
    // HTTP 501, HTTP 405, or the S3 error codes InvalidStorageClass / NotImplemented.
    private boolean isStorageClassNotSupported(S3Exception e)
    {
        int status = e.statusCode();
        // Missing error details count as an empty code, so the HTTP status alone decides.
        String errorCode = e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : "";
        // 501 and 405 mean the endpoint rejects the operation itself, not the caller's
        // permissions.
        return status == 501 || status == 405
                || "InvalidStorageClass".equals(errorCode)
                || "NotImplemented".equals(errorCode);
    }

    // Best-effort restore to STANDARD so later checks can read the copied object.
    // Where the restore step fails we swallow it.
    private void restoreToStandard(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                                   String key)
    {
        try
        {
            // The restore runs after each successful transition, so every class is tried starting
            // from STANDARD.
            CopyObjectRequest restoreRequest = CopyObjectRequest.builder()
                    .sourceBucket(config.getBucketName())
                    .sourceKey(key)
                    .destinationBucket(config.getBucketName())
                    .destinationKey(key)
                    .storageClass(StorageClass.STANDARD)
                    .build();
            clientFactory.getS3Client().copyObject(restoreRequest);
        }
        catch (Exception e)
        {
            // A failed restore is logged at debug level only and never changes the check result.
            log.debug("Could not restore key '{}' to STANDARD (non-fatal): {}", key, e.getMessage());
        }
    }
}
