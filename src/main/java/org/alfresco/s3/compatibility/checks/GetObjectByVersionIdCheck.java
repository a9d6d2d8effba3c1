/*
 * Reads one specific version of the shared test object by version ID and, when the context holds
 * the text that was uploaded, checks that the downloaded bytes decode to exactly that text. It
 * depends on two earlier checks through the shared CheckContext: "testObjectKey" names the object,
 * and "testObjectVersionId" is the version ID that ListObjectVersionsCheck stores there after
 * listing. If either key is missing, the check skips before any request is sent. A 501 or 405
 * status, or a NoSuchVersion error, becomes an optional skip. Any other S3Exception is rethrown
 * out of the lambda given to timed.
 */
package org.alfresco.s3.compatibility.checks;

import java.nio.charset.StandardCharsets;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Checks the ability to read a specific object version using the versionId parameter.
 * <p>
 * The connector uses {@code GetObject} with a versionId when Object Lock (WORM) is enabled,
 * to read the content of a specific version rather than the current version.
 * Depends on {@link ListObjectVersionsCheck} providing the versionId via test context.
 */
@S3Operation(S3ApiOperation.GET_OBJECT)
public class GetObjectByVersionIdCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "GetObjectByVersionId";
    }

    @Override
    public String getDescription()
    {
        return "Read a specific object version by versionId (GetObject API — WORM/Object Lock read path)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // Both values come from the context that earlier checks fill in. Either one is null when
        // the check that writes it did not run or did not store a value, for example when
        // ListObjectVersions found zero versions.
        String objectKey = context.get("testObjectKey", String.class);
        String versionId = context.get("testObjectVersionId", String.class);

        // The object key is tested first, so when both values are missing the skip message names
        // PutObject rather than ListObjectVersions.
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }
        if (versionId == null)
        {
            return skip("Skipped: no version ID available (ListObjectVersions must run first " +
                        "and bucket versioning must be enabled)");
        }

        return timed(start ->
        {
            try
            {
                // Setting versionId makes the request target that exact version instead of the
                // current one. The bucket name comes from the config on every call.
                GetObjectRequest request = GetObjectRequest.builder()
                        .bucket(config.getBucketName())
                        .key(objectKey)
                        .versionId(versionId)
                        .build();
                try (ResponseInputStream<GetObjectResponse> response = clientFactory.getS3Client().getObject(request))
                {
                    // The whole body is read into memory while the stream is still open. The
                    // try-with-resources block then closes the response stream, whichever return
                    // is taken.
                    byte[] content = response.readAllBytes();
                    String expectedContent = context.get("testObjectContent", String.class);
                    // With no "testObjectContent" baseline in the context, the check cannot
                    // compare anything. It passes after a successful read and reports only the
                    // byte count, for example "Read by versionId=abc (42B)".
                    if (expectedContent != null)
                    {
                        // The bytes are decoded as UTF-8 and compared with String.equals. The
                        // result is a match only when the decoded text is identical to the
                        // baseline, character for character.
                        String actualContent = new String(content, StandardCharsets.UTF_8);
                        if (expectedContent.equals(actualContent))
                        {
                            log.info("GetObjectByVersionId succeeded — content integrity verified: key='{}', versionId='{}', size={}",
                                     objectKey, versionId, content.length);
                            return pass(start, "Content integrity verified for versionId='" + versionId
                                               + "' — " + content.length + " bytes match expected content");
                        }
                        log.error("GetObjectByVersionId content mismatch: key='{}', versionId='{}'",
                                  objectKey, versionId);
                        return fail(start,
                                "Content integrity FAILED for versionId='" + versionId + "'",
                                "Expected content does not match downloaded content for version");
                    }
                    log.info("GetObjectByVersionId succeeded: key='{}', versionId='{}', size={}",
                             objectKey, versionId, content.length);
                    return pass(start, "Read by versionId=" + versionId + " (" + content.length + "B)");
                }
            }
            catch (S3Exception e)
            {
                // Only these three cases are turned into a skip: 501 (not implemented), 405
                // (method not allowed), and the NoSuchVersion error code. For example, a 404 with
                // NoSuchVersion skips, while a 403 with AccessDenied falls through to be rethrown.
                if (e.statusCode() == 501 ||
                    e.statusCode() == 405 ||
                    "NoSuchVersion".equals(e.awsErrorDetails().errorCode()))
                {
                    log.warn("GetObjectByVersionId not supported: {} ({})",
                             e.awsErrorDetails().errorCode(), e.statusCode());
                    return skip("Version-qualified GetObject not supported: "
                                + e.awsErrorDetails().errorCode(),
                            "OPTIONAL: WORM/Object Lock read path will not work. " +
                            "The connector reads specific object versions when Object Lock is enabled.",
                            "No action needed if you are not using Object Lock.");
                }
                // Any other S3 error leaves the lambda, and timed handles it together with the two
                // trailing messages.
                throw e;
            }
        },
        "WORM/Object Lock version-specific content reads will fail.",
        "Ensure bucket versioning is enabled and the access key has s3:GetObject permission.");
    }
}
