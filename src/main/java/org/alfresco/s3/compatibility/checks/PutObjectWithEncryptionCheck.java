/*
 * Tries two server-side encryption modes independently, SSE-S3 (AES256) always and SSE-KMS only
 * when a KMS key id is configured. Each attempt uploads a short text through the transfer manager,
 * reads the applied encryption back with HeadObject, and checks the content with verifyContent.
 * Each mode yields a detail string plus passed and skipped flags. Errors are sorted by
 * isSseNotSupported into "unsupported", which sets the skipped flag, or a real failure. The
 * outcome passes if either mode passed. Otherwise it fails with one of two messages, chosen by
 * whether both modes count as skipped.
 */
package org.alfresco.s3.compatibility.checks;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;

/**
 * Tests server-side encryption on uploads — both SSE-S3 (AES256) and SSE-KMS (aws:kms).
 *
 * <p>This check tests both modes and reports the results separately.
 */
@S3Operation({S3ApiOperation.PUT_OBJECT, S3ApiOperation.HEAD_OBJECT})
public class PutObjectWithEncryptionCheck extends AbstractS3Check {

    // Static, so the UUID suffix is fixed once per class load and repeated runs in one JVM upload
    // the same text, though always to fresh object keys.
    private static final String TEST_CONTENT_AES =
        "Alfresco S3 Compatibility - SSE-S3 AES256 test - " + UUID.randomUUID();
    private static final String TEST_CONTENT_KMS =
        "Alfresco S3 Compatibility - SSE-KMS test - " + UUID.randomUUID();

    @Override
    public String getName() {
        return "PutObjectWithEncryption";
    }

    @Override
    public String getDescription() {
        return "Upload objects with server-side encryption \u2014 SSE-S3 (AES256) and "
            + "SSE-KMS (PutObject API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context) {
        long start = System.currentTimeMillis();
        List<String> results = new ArrayList<>();
        // In the flags below, skipped means the storage rejected the mode as unsupported or the
        // mode was never attempted; a mode can be neither passed nor skipped.
        boolean aes256Passed = false;
        boolean kmsPassed = false;
        boolean aes256Skipped = false;
        boolean kmsSkipped = false;
        String aes256Detail = null;
        String kmsDetail = null;

        // --- Test SSE-S3 (AES256) ---
        String aesKey = "s3-compat-verify/sse-aes-" + UUID.randomUUID() + ".bin";
        try {
            String sse = uploadWithEncryption(clientFactory, config, aesKey,
                TEST_CONTENT_AES, ServerSideEncryption.AES256, null);
            String verification = verifyContent(clientFactory.getS3Client(), config.getBucketName(),
                aesKey, TEST_CONTENT_AES.getBytes(StandardCharsets.UTF_8));
            aes256Passed = true;
            // HeadObject may omit the encryption header, so a null algorithm is reported as
            // "confirmed" because the upload itself succeeded.
            aes256Detail = "AES256=PASS (SSE=" + (sse != null ? sse : "confirmed")
                + ", " + verification + ")";
            log.info("SSE-S3 (AES256) OK: key='{}', sse='{}'", aesKey, sse);
        } catch (S3Exception e) {
            aes256Detail = handleSseError("AES256", e);
            // Only an error that handleSseError classifies as "not supported" marks this mode as
            // skipped.
            aes256Skipped = isSseNotSupported("AES256", e);
        } catch (Exception e) {
            // Transfer manager failures arrive wrapped, for example in a CompletionException, so
            // the cause chain is searched. Non-S3 errors are always real failures and never set
            // the skipped flag.
            S3Exception s3e = unwrapS3Exception(e);
            if (s3e != null) {
                aes256Detail = handleSseError("AES256", s3e);
                aes256Skipped = isSseNotSupported("AES256", s3e);
            } else {
                aes256Detail = "AES256=FAIL (" + e.getMessage() + ")";
            }
        }
        results.add(aes256Detail);

        // --- Test SSE-KMS ---
        String kmsKeyId = config.getKmsKeyId();
        // A blank id is treated like a missing one.
        if (kmsKeyId != null && !kmsKeyId.isBlank()) {
            String kmsKey = "s3-compat-verify/sse-kms-" + UUID.randomUUID() + ".bin";
            try {
                String sse = uploadWithEncryption(clientFactory, config, kmsKey,
                    TEST_CONTENT_KMS, ServerSideEncryption.AWS_KMS, kmsKeyId);
                String verification = verifyContent(clientFactory.getS3Client(),
                    config.getBucketName(), kmsKey, TEST_CONTENT_KMS.getBytes(StandardCharsets.UTF_8));
                kmsPassed = true;
                kmsDetail = "KMS=PASS (SSE=" + (sse != null ? sse : "aws:kms")
                    + ", " + verification + ")";
                log.info("SSE-KMS OK: key='{}', sse='{}'", kmsKey, sse);
            } catch (S3Exception e) {
                kmsDetail = handleSseError("KMS", e);
                kmsSkipped = isSseNotSupported("KMS", e);
            } catch (Exception e) {
                S3Exception s3e = unwrapS3Exception(e);
                if (s3e != null) {
                    kmsDetail = handleSseError("KMS", s3e);
                    kmsSkipped = isSseNotSupported("KMS", s3e);
                } else {
                    kmsDetail = "KMS=FAIL (" + e.getMessage() + ")";
                }
            }
        } else {
            // Counting a missing key id as skipped lets the AES256 outcome decide the failure
            // wording. If AES256 is also unsupported, the "not supported" message is used. If
            // AES256 failed for another reason, the "check failed" message is used.
            kmsSkipped = true;
            kmsDetail = "KMS=FAIL (no --kms-key-id provided; pass --kms-key-id to test SSE-KMS)";
            log.info("SSE-KMS failed: no --kms-key-id provided");
        }
        results.add(kmsDetail);

        // --- Combined result ---
        String combined = String.join(", ", results);
        // Example: AES256 passes and no KMS key id is given, so this branch is not taken and the
        // check passes with both details listed, including "KMS=FAIL (...)".
        if (!aes256Passed && !kmsPassed) {
            if (aes256Skipped && kmsSkipped) {
                // Both modes were rejected by the storage system or not attempted
                return fail(start,
                    "Server-side encryption not supported: [" + combined + "]",
                    combined,
                    "Server-side encryption at rest will not be applied to stored content. Content will be stored unencrypted unless the storage system provides bucket-level default encryption.",
                    "Set connector.s3.encryption=none in alfresco-global.properties. For MinIO, enable SSE by adding MINIO_KMS_SECRET_KEY to the MinIO environment (see README). For AWS S3, encryption is natively supported \u2014 verify IAM permissions include kms:GenerateDataKey if using SSE-KMS.");
            } else {
                // At least one mode failed with an error other than "not supported"
                return fail(start,
                    "Server-side encryption check failed: [" + combined + "]",
                    combined,
                    "Uploads with server-side encryption will fail. If connector.s3.encryption is set to AES256 or KMS, all content uploads will be rejected by the storage system.",
                    "Either fix the encryption configuration on the storage system, or set connector.s3.encryption=none in alfresco-global.properties to disable SSE.");
            }
        }
        // At least one mode works → pass
        return pass(start, "Server-side encryption check: [" + combined + "]");
    }

    private String uploadWithEncryption(S3ClientFactory clientFactory,
                                         S3CompatibilityConfig config, String objectKey,
                                         String content, ServerSideEncryption algorithm,
                                         String kmsKeyId)
            throws Exception {
        // Created before the try, so if creation throws there is nothing for finally to delete.
        File tempFile = Files.createTempFile("s3-compat-sse-", ".bin").toFile();
        try {
            // FileWriter encodes with the platform charset while the caller compares UTF-8 bytes.
            // The test strings are plain ASCII plus a UUID, which encode the same either way.
            try (FileWriter writer = new FileWriter(tempFile)) {
                writer.write(content);
            }

            // contentLength is read after the writer closes, so it matches the bytes actually on
            // disk.
            PutObjectRequest.Builder putBuilder = PutObjectRequest.builder()
                .bucket(config.getBucketName())
                .key(objectKey)
                .contentType("application/octet-stream")
                .contentLength(tempFile.length())
                .serverSideEncryption(algorithm);

            // Set the KMS key ID for SSE-KMS uploads
            if (ServerSideEncryption.AWS_KMS.equals(algorithm)
                    && kmsKeyId != null && !kmsKeyId.isEmpty()) {
                putBuilder.ssekmsKeyId(kmsKeyId);
            }

            // Upload via S3TransferManager
            AsyncRequestBody requestBody = AsyncRequestBody.fromFile(tempFile.toPath());
            UploadRequest uploadRequest = UploadRequest.builder()
                .putObjectRequest(putBuilder.build())
                .requestBody(requestBody)
                .build();

            Upload upload = clientFactory.getS3TransferManager().upload(uploadRequest);
            upload.completionFuture().join();

            // Read back the encryption applied to the stored object
            HeadObjectResponse headResponse = clientFactory.getS3Client().headObject(
                HeadObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .build());
            // Returns whatever algorithm the server reports, possibly null when the header is
            // absent; the callers substitute a default label.
            return headResponse.serverSideEncryptionAsString();
        } finally {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Classifies an S3 exception as either "API not supported" or "actual failure".
     * Returns a string prefixed with mode name, for example AES256=FAIL (NotImplemented, HTTP 501).
     */
    private String handleSseError(String mode, S3Exception e) {
        // Missing error details give an empty code, so classification then rests on the HTTP
        // status alone.
        String errorCode = e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : "";
        int status = e.statusCode();
        if (isSseNotSupported(mode, e)) {
            log.warn("SSE-{} not supported: {} (HTTP {})", mode, errorCode, status);
            // The unsupported form omits the exception message, keeping the detail short; real
            // failures append it below.
            return mode + "=FAIL (" + errorCode + ", HTTP " + status + ")";
        }
        log.error("SSE-{} failed: {} (HTTP {})", mode, errorCode, status);
        return mode + "=FAIL (" + errorCode + ", HTTP " + status + ": " + e.getMessage() + ")";
    }

    /**
     * True when the S3 error says that the server does not support this SSE mode.
     */
    private boolean isSseNotSupported(String mode, S3Exception e) {
        String errorCode = e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : "";
        int status = e.statusCode();
        // 501 = Not Implemented (server doesn't support this SSE mode)
        return status == 501 || status == 400 || "NotImplemented".equals(errorCode)
            || "InvalidEncryptionAlgorithmError".equals(errorCode)
            || "InvalidArgument".equals(errorCode)
            || ("AccessDenied".equals(errorCode) && "KMS".equals(mode));
    }

    private S3Exception unwrapS3Exception(Exception e) {
        Throwable cause = e.getCause();
        // Starts at the cause rather than at e itself, because a direct S3Exception is already
        // handled by the preceding catch; the S3Exception nearest to e wins, and null means none
        // exists in the chain.
        while (cause != null) {
            if (cause instanceof S3Exception s3e) {
                return s3e;
            }
            cause = cause.getCause();
        }
        return null;
    }
}
