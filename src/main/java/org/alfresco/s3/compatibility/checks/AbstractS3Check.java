package org.alfresco.s3.compatibility.checks;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * Abstract base for S3 compatibility checks. Simplifies execute() by:
 * <ul>
 *   <li>Wrapping operations with timing and error handling via {@link #timed}</li>
 *   <li>Providing pass/fail/skip helpers using the check's name and description</li>
 *   <li>Content integrity verification (verifies content written to S3 matches content read from S3 using SHA-256)</li>
 * </ul>
 *
 * Connector-impact / remediation text for <em>failures</em> is supplied
 * per call site via the optional {@code connectorImpact} and {@code remediation}
 * parameters on {@link #timed}, {@link #fail}, and {@link #skip}
 */
public abstract class AbstractS3Check implements S3CompatibilityCheck
{
    /**
     * getClass() names the logger after the concrete check, not after this base class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The integrity results go to a separately named logger, so they can be routed or filtered
     * apart from the per-check logs.
     */
    private static final Logger INTEGRITY_LOG = LoggerFactory.getLogger("content.integrity");

    // Runs the operation with timing; any exception is turned into a failed
    // result carrying the given connector-impact and remediation text.
    protected CheckResult timed(TimedOperation operation,
                                String connectorImpact,
                                String remediation)
    {
        // The same start value is passed into the operation, so pass and fail helpers measure from
        // this point.
        long start = System.currentTimeMillis();

        try
        {
            return operation.run(start);
        }
        catch (Exception e)
        {
            // The operation returned nothing, so the duration is computed here instead of by a
            // result helper.
            long duration = System.currentTimeMillis() - start;
            log.error("{} failed", getName(), e);
            // The exception message becomes errorDetail. If the message is null, the field is left
            // out of the JSON because of NON_NULL.
            return CheckResult.fail(getName(), getDescription(), getName() + " failed",
                    duration, e.getMessage(), connectorImpact, remediation);
        }
    }

    // Overload with no connector-impact parameters.
    protected CheckResult timed(TimedOperation operation)
    {
        // Null impact and remediation fields are omitted from the serialized result.
        return timed(operation, null, null);
    }

    // ── Result Helpers ──────────────────────────────────────────────────────

    protected CheckResult pass(long startMs, String message)
    {
        return CheckResult.pass(getName(), getDescription(), message, System.currentTimeMillis() - startMs);
    }

    // Passing result with content integrity details, such as the summary returned by verifyContent.
    protected CheckResult pass(long startMs, String message, String contentIntegrity)
    {
        return CheckResult.pass(getName(), getDescription(), message, System.currentTimeMillis() - startMs, contentIntegrity);
    }

    protected CheckResult fail(long startMs, String message, String errorDetail)
    {
        return CheckResult.fail(getName(), getDescription(), message, System.currentTimeMillis() - startMs, errorDetail);
    }

    protected CheckResult fail(long startMs, String message, String errorDetail,
                               String connectorImpact, String remediation)
    {
        return CheckResult.fail(getName(), getDescription(), message,
                System.currentTimeMillis() - startMs, errorDetail, connectorImpact, remediation);
    }


    protected CheckResult skip(String reason)
    {
        return CheckResult.skip(getName(), getDescription(), reason);
    }

    protected CheckResult skip(String reason, String connectorImpact, String remediation)
    {
        return CheckResult.skip(getName(), getDescription(), reason, connectorImpact, remediation);
    }

    // ── Content Integrity Verification ──────────────────────────────────────
    // GETs the just-uploaded object back from S3 and asserts:
    // 1. the byte length read back matches the byte length written
    // 2. the SHA-256 of the bytes read back matches the SHA-256 of the bytes written
    // Any mismatch is raised as a ContentVerificationException, which the
    // calling check's timed(...) wrapper turns into a failed CheckResult.
    protected String verifyContent(S3Client s3Client, String bucket, String key,
                                   byte[] originalBytes) throws ContentVerificationException
    {
        // The original bytes are hashed before the download, so both hashes come from the same
        // function.
        String originalSha256 = sha256Hex(originalBytes);

        GetObjectRequest getRequest = GetObjectRequest.builder()
                .bucket(bucket).key(key).build();

        // Read back the object content so it can be compared to the original content we wrote
        byte[] downloadedBytes;
        // try-with-resources closes the response stream on every path. Any read error, including a
        // missing key, is wrapped as a verification failure.
        try (ResponseInputStream<GetObjectResponse> response = s3Client.getObject(getRequest))
        {
            downloadedBytes = response.readAllBytes();
        }
        catch (Exception e)
        {
            throw new ContentVerificationException("Content verification failed — could not read back object '"
                    + key + "': " + e.getMessage(), e);
        }

        // Length is compared before hashing. A size difference gives a clearer message and skips
        // the second digest.
        if (downloadedBytes.length != originalBytes.length)
        {
            throw new ContentVerificationException("Content verification FAILED for '"
                    + key + "' — size mismatch: wrote " + originalBytes.length
                    + " bytes, read back " + downloadedBytes.length + " bytes");
        }

        // Verify the SHA-256 of the bytes read back matches the SHA-256 of the
        // bytes we wrote. If not, throw a ContentVerificationException with details.
        String downloadedSha256 = sha256Hex(downloadedBytes);
        if (!originalSha256.equals(downloadedSha256))
        {
            throw new ContentVerificationException("Content verification FAILED for '"
                    + key + "' — SHA-256 mismatch: original=" + originalSha256
                    + ", downloaded=" + downloadedSha256);
        }

        // Only the first 12 of the 64 hex characters appear in the summary, for example
        // "SHA-256=<12 hex>.. | 2048B". The full hash goes to the integrity log.
        String summary = "SHA-256=" + originalSha256.substring(0, 12)
                + ".. | " + originalBytes.length + "B";
        INTEGRITY_LOG.info("[{}] OK {} -- SHA-256={}, {}B",
                getName(), key, originalSha256, originalBytes.length);
        return summary;

    }

    // Calculate the SHA-256 of the provided byte array and return it as a hex string.
    private static String sha256Hex(byte[] data)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A 32-byte digest formats as 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest(data));
        }
        catch (Exception e)
        {
            // SHA-256 is an algorithm every Java platform must provide, so this path is not
            // expected. The exception is unchecked so callers need not declare it.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    // ── Interfaces ──────────────────────────────────────────────────────────

    @FunctionalInterface
    protected interface TimedOperation
    {
        /**
         * startMs is the timestamp that timed took before calling run.
         */
        CheckResult run(long startMs) throws Exception;
    }

    /**
     * This is a checked exception, so callers of verifyContent must declare or handle it. Inside
     * timed it becomes a FAIL result.
     */
    protected static class ContentVerificationException extends Exception
    {
        public ContentVerificationException(String message)
        {
            super(message);
        }

        public ContentVerificationException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
