package org.alfresco.s3.compatibility.checks;

import java.util.UUID;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;

/**
 * Check: CopyObject
 * <p>
 * Verifies that the S3 endpoint supports the CopyObject API.
 * <p>
 * Why: the connector uses CopyObject in {@code sendContentToArchive()} for
 * content archival and storage class transitions.
 * <p>
 * Technical details:
 * <ol>
 *   <li>Copy the test object stored in the context to a new key in the same bucket</li>
 *   <li>Store the destination key in the context for subsequent checks</li>
 * </ol>
 */
@S3Operation(S3ApiOperation.COPY_OBJECT)
public class CopyObjectCheck extends AbstractS3Check
{
    private static final String TEST_NAME = "CopyObject";
    private static final String TEST_DESCRIPTION = "Copy an object within the same bucket (CopyObject API)";
    private static final String CONNECTOR_IMPACT =
            "The connector uses CopyObject for content archival (sendContentToArchive). " +
            "Storage class transitions and content archiving will not work.";
    private static final String REMEDIATION =
            "Verify the access key has both s3:GetObject and s3:PutObject permissions.";

    @Override
    public String getName()
    {
        return TEST_NAME;
    }

    @Override
    public String getDescription()
    {
        return TEST_DESCRIPTION;
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context)
    {
        // This check depends on an earlier check having stored "testObjectKey". Without it the
        // result is SKIP, not FAIL.
        String sourceKey = context.get("testObjectKey", String.class);
        if (sourceKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        // The key uses the same prefix as the uploads and always ends in ".bin", whatever the
        // source type.
        String destKey = "s3-compat-verify/copy-" + UUID.randomUUID() + ".bin";

        return timed(start ->
        {
            CopyObjectRequest copyRequest = CopyObjectRequest.builder()
                    .sourceBucket(config.getBucketName())
                    .sourceKey(sourceKey)
                    .destinationBucket(config.getBucketName())
                    .destinationKey(destKey)
                    .build();

            // No storage class is given, so the copy keeps the endpoint's default.
            clientFactory.getS3Client().copyObject(copyRequest);

            // The destination key is published so later checks work on the copy and leave the
            // source untouched.
            context.put("copiedObjectKey", destKey);
            log.info("CopyObject OK: '{}' -> '{}'", sourceKey, destKey);
            return pass(start, "Copied '" + sourceKey + "' -> '" + destKey + "'");
        }, CONNECTOR_IMPACT, REMEDIATION);
    }
}
