/*
 * Issues a HeadObject on the shared test object and reports its metadata. The required fields are
 * appended as returned. Four optional storage fields are each replaced by an explanatory
 * placeholder when the response leaves them out. The check passes whenever the call succeeds.
 * Absent optional fields are reported but never cause a failure. Without "testObjectKey" in the
 * context, it skips before any request.
 */
package org.alfresco.s3.compatibility.checks;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Checks the ability to retrieve object metadata using HeadObject.
 * <p>
 * Performs a HeadObject on the test object and reports the returned metadata.
 * Optional storage property fields are conditionally populated, so their absence
 * is acceptable but will be reported.
 */
@S3Operation(S3ApiOperation.HEAD_OBJECT)
public class HeadObjectCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "HeadObject";
    }

    @Override
    public String getDescription()
    {
        return "Retrieve object metadata including storage properties (HeadObject API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // The key comes from the context, written there by the upload check.
        String objectKey = context.get("testObjectKey", String.class);
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        return timed(start ->
        {
            HeadObjectRequest request = HeadObjectRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .build();
            HeadObjectResponse response = clientFactory.getS3Client().headObject(request);

            // Required fields
            StringBuilder details = new StringBuilder();
            // These three values are appended without null checks, in a fixed order: size, content
            // type, last modified.
            details.append("size=").append(response.contentLength());
            details.append(", contentType=").append(response.contentType());
            details.append(", lastModified=").append(response.lastModified());

            // Extended storage property fields — conditionally populated, log presence/absence
            List<String> extendedFields = new ArrayList<>();
            String storageClass = response.storageClassAsString();
            // Each optional field is reported either as its value or as a placeholder. For
            // example, a response without a storage class yields "storageClass=absent (STANDARD
            // assumed)", and one with a tag count of 2 yields "tagCount=2".
            extendedFields.add("storageClass=" + (storageClass != null ? storageClass : "absent (STANDARD assumed)"));

            String restore = response.restore();
            extendedFields.add("restore=" + (restore != null ? restore : "absent (not archived)"));

            Integer tagCount = response.tagCount();
            extendedFields.add("tagCount=" + (tagCount != null ? tagCount : "absent"));

            String archiveStatus = response.archiveStatusAsString();
            extendedFields.add("archiveStatus=" + (archiveStatus != null ? archiveStatus : "absent"));

            // The extended list keeps the order the fields were added: storageClass, restore,
            // tagCount, archiveStatus. The summary looks like "size=42, ... | extended:
            // [storageClass=..., restore=..., tagCount=..., archiveStatus=...]".
            details.append(" | extended: [").append(String.join(", ", extendedFields)).append("]");

            // The raw values are logged, so an absent field appears as null in the log rather than
            // as its placeholder.
            log.info("HeadObject succeeded: key='{}', size={}, lastModified={}, storageClass={}, tagCount={}, restore={}, archiveStatus={}",
                    objectKey, response.contentLength(), response.lastModified(),
                    storageClass, tagCount, restore, archiveStatus);

            return pass(start, "Object metadata: " + details);
        },
        "CRITICAL: The connector cannot read content metadata (size, last modified, storage class). " +
        "Content readers will fail to initialize.",
        "Verify the access key has s3:GetObject permission (HeadObject uses the same permission).");
    }
}
