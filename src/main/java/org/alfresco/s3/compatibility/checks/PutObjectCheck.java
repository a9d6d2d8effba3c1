/*
 * Uploads a small text file through the S3 transfer manager under a random key, then reads it back
 * with verifyContent to compare the bytes. On success it stores the key and content in the shared
 * context, where the presigned URL check looks for testObjectKey, so this check must run first.
 * Any exception becomes a critical failure, and the temporary local file is removed in every case.
 */
package org.alfresco.s3.compatibility.checks;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;

/**
 * Uploads an object using the S3TransferManager (with content type and length)
 * and reads it back to verify byte-level integrity.
 * This exercises PutObject defaults and validates content round-trip.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT)
public class PutObjectCheck extends AbstractS3Check {

    /**
     * Built once when the class loads, so every run in the same JVM uploads the same text, while
     * each run still gets a fresh object key.
     */
    private static final String TEST_CONTENT = "Alfresco S3 Compatibility Verification Tool - test content - " + UUID.randomUUID();

    @Override
    public String getName() {
        return "PutObject";
    }

    @Override
    public String getDescription() {
        return "Upload an object via S3TransferManager multipart upload (PutObject API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context) {
        // Yields keys such as 's3-compat-verify/<random uuid>.bin', so repeated runs never
        // overwrite each other's objects.
        String objectKey = "s3-compat-verify/" + UUID.randomUUID() + ".bin";
        long start = System.currentTimeMillis();
        File tempFile = null;
        try {
            // Write test content to a temp file for the async body
            tempFile = Files.createTempFile("s3-compat-", ".bin").toFile();
            try (FileWriter writer = new FileWriter(tempFile)) {
                writer.write(TEST_CONTENT);
            }

            PutObjectRequest putRequest = PutObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .contentType("application/octet-stream")
                    .contentLength(tempFile.length())
                    .build();

            // The transfer manager takes an asynchronous body. A file-backed body has a known
            // size, which matches the contentLength set on the request.
            AsyncRequestBody requestBody = AsyncRequestBody.fromFile(tempFile.toPath());

            UploadRequest uploadRequest = UploadRequest.builder()
                    .putObjectRequest(putRequest)
                    .requestBody(requestBody)
                    .build();

            Upload upload = clientFactory.getS3TransferManager().upload(uploadRequest);
            // join blocks until the upload finishes. A failed upload throws here, and the catch
            // below turns that into a failure.
            upload.completionFuture().join();

            // Store for later checks
            context.put("testObjectKey", objectKey);
            context.put("testObjectContent", TEST_CONTENT);

            // Verify content round-trip
            byte[] contentBytes = TEST_CONTENT.getBytes(StandardCharsets.UTF_8);
            // The key and content are stored before this read-back, so later checks can still find
            // the object even if verification throws.
            String verification = verifyContent(
                    clientFactory.getS3Client(), config.getBucketName(), objectKey, contentBytes);

            log.info("PutObject OK: key='{}', {}B", objectKey, tempFile.length());
            // The temp file still exists here because it is deleted only in finally, after the
            // result has been built.
            return pass(start, "Uploaded " + tempFile.length() + "B to '" + objectKey + "'", verification);
        } catch (Exception e) {
            log.error("{} failed", getName(), e);
            return fail(start,
                    "PutObject failed for key '" + objectKey + "'",
                    e.getMessage(),
                    "CRITICAL: The connector cannot store any content. All document uploads in Alfresco will fail.",
                    "Verify: (1) the access key has s3:PutObject permission on the bucket, (2) the bucket is not read-only, (3) there are no bucket policies blocking writes.");
        } finally {
            // Runs on success and on failure. The boolean returned by delete is ignored, so a file
            // that cannot be removed produces no error.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
}
