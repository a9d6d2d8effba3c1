/*
 * Writes fixed text to a temporary file and uploads it through the transfer manager, with one tag
 * set on the PutObjectRequest itself. It blocks until the upload completes, reads the tags back
 * with the synchronous client, and passes only when the exact key and value pair is present. The
 * pass also carries the result of the content check. An S3Exception, thrown directly or found in
 * the cause chain of another exception, becomes a skip when its status is 501 or its code is
 * NotImplemented, and a fail otherwise. The temporary file is removed in finally whatever the
 * outcome.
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
import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;

/**
 * Verifies inline tagging via x-amz-tagging header on PutObject/upload.
 *
 * <p>Uploads an object with tags set on the upload request itself (no separate
 * PutObjectTagging call), then reads the tags back with GetObjectTagging.
 * This requires the S3-compatible system to honour the x-amz-tagging header.
 */
@S3Operation({ S3ApiOperation.PUT_OBJECT, S3ApiOperation.GET_OBJECT_TAGGING })
public class PutObjectWithTaggingCheck extends AbstractS3Check
{
    // Fixed when the class loads, so repeated runs in one JVM write identical text; its UTF-8
    // bytes feed the content check after a successful tag read.
    private static final String TEST_CONTENT =
        "Alfresco S3 Compatibility - inline tagging test - " + UUID.randomUUID();
    private static final String TAG_KEY = "s3-compat-inline";
    private static final String TAG_VALUE = "inline-tag-test";

    @Override
    public String getName()
    {
        return "PutObjectWithTagging";
    }

    @Override
    public String getDescription()
    {
        return "Upload object with inline tags via x-amz-tagging header (PutObject API — tagged upload)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // A random UUID per run keeps this key from matching any earlier object under the prefix.
        String objectKey = "s3-compat-verify/inline-tag-" + UUID.randomUUID() + ".bin";
        long start = System.currentTimeMillis();
        // Declared outside the try so the finally block can remove it; it stays null if creating
        // the file throws.
        File tempFile = null;
        try
        {
            tempFile = Files.createTempFile("s3-compat-tag-", ".bin").toFile();
            // Try-with-resources closes the writer before the file length is read and the upload
            // opens the file, so the declared length covers every written byte.
            try (FileWriter writer = new FileWriter(tempFile))
            {
                writer.write(TEST_CONTENT);
            }

            Tag inlineTag = Tag.builder().key(TAG_KEY).value(TAG_VALUE).build();

            PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(config.getBucketName())
                .key(objectKey)
                .contentType("application/octet-stream")
                .contentLength(tempFile.length())
                .tagging(Tagging.builder().tagSet(inlineTag).build())
                .build();

            AsyncRequestBody requestBody = AsyncRequestBody.fromFile(tempFile.toPath());
            UploadRequest uploadRequest = UploadRequest.builder()
                .putObjectRequest(putRequest)
                .requestBody(requestBody)
                .build();

            Upload upload = clientFactory.getS3TransferManager().upload(uploadRequest);
            // join blocks until the upload finishes; a failure surfaces wrapped, usually in a
            // CompletionException, which is why the generic catch walks the cause chain.
            upload.completionFuture().join();

            // Verify the inline tag was persisted
            GetObjectTaggingResponse taggingResponse = clientFactory.getS3Client()
                .getObjectTagging(GetObjectTaggingRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .build());

            // Both key and value must match; a tag with the right key but another value counts as
            // missing.
            boolean tagFound = taggingResponse.tagSet().stream()
                .anyMatch(t -> TAG_KEY.equals(t.key()) && TAG_VALUE.equals(t.value()));

            if (tagFound)
            {
                // The content is checked only after the tag is confirmed, so a missing tag fails
                // without reading the content.
                String verification = verifyContent(clientFactory.getS3Client(),
                    config.getBucketName(), objectKey,
                    TEST_CONTENT.getBytes(StandardCharsets.UTF_8));
                log.info("PutObjectWithTagging OK: key='{}', tag verified", objectKey);
                return pass(start,
                    "Uploaded with inline tag '" + TAG_KEY + "=" + TAG_VALUE + "'",
                    verification);
            }
            else
            {
                log.warn("PutObjectWithTagging: upload succeeded but inline tag not found in GetObjectTagging response");
                // The fail result includes the returned tag set, so the report shows what the
                // system stored in place of the expected tag.
                return fail(start,
                    "Upload succeeded but inline tag '" + TAG_KEY + "' was not found in GetObjectTagging response. "
                        + "Tags returned: " + taggingResponse.tagSet(),
                    "Inline x-amz-tagging header may not be supported — tags set during PutObject were not persisted");
            }
        }
        catch (S3Exception e)
        {
            // Covers S3Exceptions thrown directly, such as the synchronous tag read being
            // rejected.
            if (isUnsupported(e))
            {
                log.warn("PutObjectWithTagging not supported: {} ({})",
                    e.awsErrorDetails().errorCode(), e.statusCode());
                return skip(
                    "Inline tagging on PutObject (x-amz-tagging header) not supported: " + e.awsErrorDetails().errorCode(),
                    "OPTIONAL: The connector cannot set tags during upload. Tags configured via "
                        + "connector.s3.tagName/tagValue will not be applied at upload time.",
                    "Tags can still be applied post-upload via PutObjectTagging API (a separate check). "
                        + "If tags are not needed, remove connector.s3.tagName and connector.s3.tagValue from "
                        + "alfresco-global.properties.");
            }
            log.error("{} failed", getName(), e);
            return fail(start, "PutObjectWithTagging failed for key '" + objectKey + "'", e.getMessage(),
                "Inline tagging during upload will fail. Tags configured via connector.s3.tagName/tagValue will not be applied.",
                "Check if your S3-compatible storage supports the x-amz-tagging header on PutObject requests.");
        }
        catch (Exception e)
        {
            // Upload errors arrive wrapped, so the S3 status and code are found by searching the
            // causes.
            S3Exception s3e = unwrapS3Exception(e);
            if (s3e != null && isUnsupported(s3e))
            {
                log.warn("PutObjectWithTagging not supported: {}", s3e.awsErrorDetails().errorCode());
                return skip("Inline tagging on PutObject not supported: " + s3e.awsErrorDetails().errorCode(),
                    "OPTIONAL: Inline tagging during upload is not supported.",
                    "Tags can still be applied post-upload via PutObjectTagging API.");
            }
            // The cause's message is preferred, since a wrapping exception's message adds little
            // beyond the inner error.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("{} failed", getName(), e);
            return fail(start, "PutObjectWithTagging failed for key '" + objectKey + "'", cause.getMessage(),
                "Inline tagging during upload will fail.",
                "Check if your S3-compatible storage supports the x-amz-tagging header on PutObject requests.");
        }
        finally
        {
            if (tempFile != null && tempFile.exists())
            {
                // Runs on every exit path, including pass, skip and fail.
                tempFile.delete();
            }
        }
    }

    private boolean isUnsupported(S3Exception e)
    {
        // Only a 501 status or the NotImplemented code counts as unsupported; a 400 or 403 goes to
        // the fail branch.
        return e.statusCode() == 501
            || "NotImplemented".equals(e.awsErrorDetails().errorCode());
    }

    // Starts from the cause rather than from e itself and returns the first S3Exception found. A
    // CompletionException wrapping an S3Exception yields that S3Exception, and a chain with none
    // yields null.
    private S3Exception unwrapS3Exception(Exception e)
    {
        Throwable cause = e.getCause();
        while (cause != null)
        {
            if (cause instanceof S3Exception s3e) return s3e;
            cause = cause.getCause();
        }
        return null;
    }
}
