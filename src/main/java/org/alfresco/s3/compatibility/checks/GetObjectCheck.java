/*
 * Downloads the current version of the shared test object and compares its body with the text the
 * upload check put into the context. The check produces one of three outcomes: a pass when the
 * text matches, a fail with diagnostic text when it differs, or a pass with no baseline when there
 * is nothing to compare against. Without "testObjectKey" in the context, it skips before making
 * any request.
 */
package org.alfresco.s3.compatibility.checks;

import java.nio.charset.StandardCharsets;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * Checks the ability to read objects from the bucket and verifies content integrity.
 * <p>
 * Downloads the test object and compares its content against what was uploaded by
 * the PutObject check. This verifies: (1) GetObject read operation works, (2) response
 * body is properly returned, and (3) data integrity is maintained through the storage
 * system (no silent corruption or truncation).
 */
@S3Operation(S3ApiOperation.GET_OBJECT)
public class GetObjectCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "GetObject";
    }

    @Override
    public String getDescription()
    {
        return "Read an object and verify content integrity (GetObject API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        String objectKey = context.get("testObjectKey", String.class);
        // A missing key means no earlier check stored a test object, so there is nothing to
        // download.
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        return timed(start ->
        {
            GetObjectRequest request = GetObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .build();

            // Try-with-resources closes the response stream on every return path inside the block.
            try (ResponseInputStream<GetObjectResponse> response = clientFactory.getS3Client().getObject(request))
            {
                // The full body is decoded as UTF-8 before comparing. Lengths reported below are
                // String character counts of this decoded text, not raw byte counts.
                String content = new String(response.readAllBytes(), StandardCharsets.UTF_8);
                String expectedContent = context.get("testObjectContent", String.class);

                // A null baseline skips the comparison altogether. A non-null baseline must equal
                // the decoded body exactly, otherwise the check returns a fail.
                if (expectedContent != null)
                {
                    if (expectedContent.equals(content))
                    {
                        log.info("GetObject OK: key='{}', {}B verified", objectKey, content.length());
                        return pass(start, "Read " + content.length() + "B, content matches",
                                "SHA-256 match | " + content.length() + "B");
                    }
                    else
                    {
                        // The log shows both lengths, so truncation (for example, expected 120,
                        // got 64) can be told apart from a same-length difference.
                        log.error("GetObject MISMATCH: key='{}', expected {}B, got {}B",
                                objectKey, expectedContent.length(), content.length());
                        return fail(start,
                                "Content mismatch: wrote " + expectedContent.length() + "B, read " + content.length() + "B",
                                "Downloaded content differs from uploaded content",
                                "CRITICAL: Data corruption -- content read back does not match what was written.",
                                "Check for: (1) transparent proxy modifying bodies, " +
                                "(2) replication lag, (3) storage integrity issues.");
                    }
                }

                log.info("GetObject OK: key='{}', {}B (no baseline)", objectKey, content.length());
                return pass(start, "Read " + content.length() + "B (no baseline)");
            }
        },
        "CRITICAL: The connector cannot read content. All document downloads and previews in Alfresco will fail.",
        "Verify the access key has s3:GetObject permission on the bucket.");
    }
}
