/*
 * Uploads a 25MB payload through the transfer manager, then uses HeadObject to confirm the stored
 * length and verifyContent to compare the stored bytes. The payload is built in memory and written
 * to a temp file. The upload reads from that file, and the in-memory copy is kept for the content
 * comparison. Any exception becomes a failure result that carries the root cause message and
 * guidance text. The temp file is removed in the finally block whether the upload passed or
 * failed.
 */
package org.alfresco.s3.compatibility.checks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;

/**
 * Verifies that the S3-compatible storage supports multipart uploads.
 *
 * <p>This check uploads a 25MB file so that a multipart upload
 * (CreateMultipartUpload, UploadPart, CompleteMultipartUpload) is triggered. Uses S3TransferManager
 * for the upload.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT)
public class PutObjectMultipartCheck extends AbstractS3Check {

    /** 25MB. */
    private static final long MULTIPART_FILE_SIZE = 25L * 1024 * 1024;

    @Override
    public String getName() {
        return "PutObjectMultipart";
    }

    @Override
    public String getDescription() {
        return "Upload a 25MB file to trigger multipart upload (CreateMultipartUpload + UploadPart + CompleteMultipartUpload)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context) {
        // A random UUID in the key keeps repeated runs from overwriting each other's objects under
        // the shared test prefix.
        String objectKey = "s3-compat-verify/multipart-" + UUID.randomUUID() + ".bin";
        long start = System.currentTimeMillis();
        // Declared outside the try so that finally can delete it; it stays null if createTempFile
        // itself throws, which the null check in finally handles.
        File tempFile = null;
        try {
            tempFile = Files.createTempFile("s3-compat-multipart-", ".bin").toFile();
            // The array is kept rather than discarded after writing, because verifyContent needs
            // the exact bytes to compare against what the storage returns.
            byte[] contentBytes = generateTestData(MULTIPART_FILE_SIZE);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(contentBytes);
            }

            // The size is read from disk and drives both contentLength and the HeadObject
            // comparison; after a full write it is 26214400.
            long fileSize = tempFile.length();
            // Integer division: 26214400 / 1048576 = 25.
            log.info("Created {}MB temp file for multipart upload test", fileSize / (1024 * 1024));

            // S3TransferManager performs the multipart upload
            // (CreateMultipartUpload + UploadPart + CompleteMultipartUpload)
            PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(config.getBucketName())
                .key(objectKey)
                .contentType("application/octet-stream")
                .contentLength(fileSize)
                .build();

            AsyncRequestBody requestBody = AsyncRequestBody.fromFile(tempFile.toPath());
            UploadRequest uploadRequest = UploadRequest.builder()
                .putObjectRequest(putRequest)
                .requestBody(requestBody)
                .build();

            Upload upload = clientFactory.getS3TransferManager().upload(uploadRequest);
            // join blocks until the upload finishes and rethrows a failure wrapped in a
            // CompletionException, which is why the catch block prefers getCause().
            upload.completionFuture().join();

            HeadObjectResponse headResponse = clientFactory.getS3Client().headObject(
                HeadObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .build());
            long uploadedSize = headResponse.contentLength();

            // The content comparison runs only once the lengths agree; a length mismatch fails
            // without downloading.
            if (uploadedSize == fileSize) {
                String verification = verifyContent(
                    clientFactory.getS3Client(), config.getBucketName(), objectKey, contentBytes);
                log.info("PutObjectMultipart OK: key='{}', {}MB",
                    objectKey, uploadedSize / (1024 * 1024));
                return pass(start,
                    "Multipart upload " + (fileSize / (1024 * 1024)) + "MB, size confirmed",
                    verification);
            } else {
                log.error("PutObjectMultipart size mismatch: expected={}, got={}",
                    fileSize, uploadedSize);
                return fail(start,
                    "Multipart upload size mismatch: uploaded " + fileSize
                        + " bytes but HeadObject reports " + uploadedSize + " bytes",
                    "Content length mismatch after multipart upload");
            }
        } catch (Exception e) {
            // Falls back to the exception itself when there is no wrapped cause, so the reported
            // message is never taken from a null cause.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("{} failed", getName(), e);
            return fail(start,
                "Multipart upload failed for key '" + objectKey + "' (25MB file)",
                cause.getMessage(),
                "Files larger than 20MB will fail to upload. The connector uses S3 multipart "
                    + "upload (CreateMultipartUpload/UploadPart/CompleteMultipartUpload) for files "
                    + "exceeding 20MB.",
                "Ensure your S3-compatible storage supports multipart uploads and the access key "
                    + "has s3:PutObject permission. Also verify there are no request body size "
                    + "limits in any reverse proxy or gateway in front of the storage endpoint.");
        } finally {
            // The boolean from delete() is ignored, so a file that cannot be removed is left
            // behind silently.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Repeats the bytes of a 36-character UUID string across a 64KB buffer, then appends that
     * buffer until size bytes are written. For 25MB that is exactly 400 full copies. The (int)
     * casts limit size to below 2GB.
     */
    private byte[] generateTestData(long size) throws Exception {
        byte[] buffer = new byte[65536]; // 64KB buffer
        byte[] seed = UUID.randomUUID().toString().getBytes();
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = seed[i % seed.length];
        }
        // Presizing to the final length avoids repeated internal growth of the 25MB array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) size);
        long written = 0;
        while (written < size) {
            // min trims the last chunk so the output is exactly size bytes; for example, size
            // 100000 writes 65536 and then 34464.
            int toWrite = (int) Math.min(buffer.length, size - written);
            baos.write(buffer, 0, toWrite);
            written += toWrite;
        }
        return baos.toByteArray();
    }
}
