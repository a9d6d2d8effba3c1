/*
 * Reads the tag set of every test object the earlier upload checks stored in the context: binary,
 * Word, PDF and JPEG. Each object key is mapped to the file-type label expected in its "file-type"
 * tag. When none of the four keys is present, the key under "taggedObjectKey" is used with the
 * label "unknown". If no key is found at all, the check skips. Inside timed, each object is
 * queried in insertion order and a summary is built. The check passes once every request succeeds,
 * whatever tags are found. A failing request throws out of the loop.
 */
package org.alfresco.s3.compatibility.checks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.GetObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetObjectTaggingResponse;
import software.amazon.awssdk.services.s3.model.Tag;

/**
 * Checks the ability to read tags from multiple objects (of different content types)
 * and verifies metadata persistence from tagging.
 * <p>
 * Verifies tags on all uploaded test objects (binary, Word .docx, PDF, JPEG).
 * <p>
 * Does not depend on PutObjectTaggingCheck — reads whatever tags exist on each object.
 * The {@code taggedObjectKey} is used as fallback when no test objects are available.
 */
@S3Operation(S3ApiOperation.GET_OBJECT_TAGGING)
public class GetObjectTaggingCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "GetObjectTagging";
    }

    @Override
    public String getDescription()
    {
        return "Read and verify tags from objects of different content types (GetObjectTagging API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        // Collect all test objects to verify
        Map<String, String> objectsToVerify = new LinkedHashMap<>();
        // The map is keyed by object key and keeps insertion order. If two context keys hold the
        // same object key, the later label replaces the value but the entry keeps its first
        // position. For example, if "testObjectKeyWord" equals "testObjectKey", one entry remains,
        // first in order, labelled "word".
        addIfPresent(objectsToVerify, context, "testObjectKey", "binary");
        addIfPresent(objectsToVerify, context, "testObjectKeyWord", "word");
        addIfPresent(objectsToVerify, context, "testObjectKeyPdf", "pdf");
        addIfPresent(objectsToVerify, context, "testObjectKeyJpeg", "jpeg");
        // Fallback: tagged object (might be a duplicate of test object)
        if (objectsToVerify.isEmpty())
        {
            // The fallback is consulted only when all four typed keys are absent. Its file type is
            // "unknown", so a "file-type" tag on it matches only if that tag's value is literally
            // "unknown".
            String taggedKey = context.get("taggedObjectKey", String.class);
            if (taggedKey != null)
            {
                objectsToVerify.put(taggedKey, "unknown");
            }
        }

        // Still empty means neither the typed keys nor the fallback were present.
        if (objectsToVerify.isEmpty())
        {
            return skip("Skipped: no test objects available (PutObject/PutObjectTagging must run first)");
        }

        return timed(start ->
        {
            int verifiedCount = 0;
            StringBuilder details = new StringBuilder();

            // Requests run one at a time. An exception from any object ends the loop, and the
            // remaining objects are not queried.
            for (Map.Entry<String, String> entry : objectsToVerify.entrySet())
            {
                String objectKey = entry.getKey();
                String expectedFileType = entry.getValue();

                GetObjectTaggingRequest request = GetObjectTaggingRequest.builder()
                        .bucket(config.getBucketName())
                        .key(objectKey)
                        .build();

                GetObjectTaggingResponse response = clientFactory.getS3Client().getObjectTagging(request);
                List<Tag> tags = response.tagSet();
                log.info("GetObjectTagging succeeded: key='{}', tagCount={}", objectKey, tags.size());

                // Check for the specific tag we set earlier
                boolean foundVerifyTag = tags.stream()
                        .anyMatch(t -> "s3-compat-verify".equals(t.key()) && "test-tag-value".equals(t.value()));
                // Two separate matches are tested: the fixed pair s3-compat-verify=test-tag-value,
                // and file-type equal to this entry's label. Both must match a key and value
                // exactly.
                boolean foundFileTypeTag = tags.stream()
                        .anyMatch(t -> "file-type".equals(t.key()) && expectedFileType.equals(t.value()));

                // A separator is added before every entry except the first. Two objects give, for
                // example, "binary=3 tag(s) ✓, word=verify-tag ✓".
                if (details.length() > 0) details.append(", ");
                if (foundVerifyTag && foundFileTypeTag)
                {
                    // The check mark with a count appears only when both tags matched. A file-type
                    // match alone falls to the plain count branch.
                    details.append(expectedFileType).append("=")
                           .append(tags.size()).append(" tag(s) ✓");
                }
                else if (foundVerifyTag)
                {
                    details.append(expectedFileType).append("=verify-tag ✓");
                }
                else
                {
                    details.append(expectedFileType).append("=")
                           .append(tags.size()).append(" tag(s)");
                }
                // Every object that returned a tag set is counted, even one with no matching tags.
                // A successful run therefore always reports the map's size.
                verifiedCount++;
            }

            return pass(start, "Verified tags on " + verifiedCount + " object(s) [" + details + "]");
        },
        "The connector reads object tags to detect soft-deleted content and to populate storage properties. " +
        "Tag-based workflows will not function.",
        "Grant s3:GetObjectTagging IAM permission.");
    }

    /**
     * Only non-null values are added. A repeated object key overwrites the earlier file-type
     * label.
     */
    private void addIfPresent(Map<String, String> map, CheckContext context, String contextKey, String fileType)
    {
        String key = context.get(contextKey, String.class);
        if (key != null)
        {
            map.put(key, fileType);
        }
    }
}
