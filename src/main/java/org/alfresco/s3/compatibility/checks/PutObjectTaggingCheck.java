/*
 * Tags every object that earlier upload checks recorded in the shared CheckContext, looking up up
 * to four context keys and giving each object a fixed verification tag plus a file-type tag. If
 * none of those context entries is present, the check skips instead of failing. The tagging loop
 * runs inside timed, and the impact and remediation texts are passed alongside it. After every
 * listed object is tagged, the first object's key is stored as "taggedObjectKey" in the context
 * for later checks.
 */
package org.alfresco.s3.compatibility.checks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.PutObjectTaggingRequest;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;

/**
 * Tests PutObjectTagging for each uploaded test object with different file types.
 *
 * <p>Depends on PutObject, PutObjectWord, PutObjectPdf, and PutObjectJpeg to have run first.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT_TAGGING)
public class PutObjectTaggingCheck extends AbstractS3Check {

    @Override
    public String getName() {
        return "PutObjectTagging";
    }

    @Override
    public String getDescription() {
        return "Add tags to objects of different content types (PutObjectTagging API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config,
                               CheckContext context) {
        // Keyed by object key, so two context entries holding the same key collapse into one
        // entry, with the later file type winning. Insertion order decides which key becomes
        // "taggedObjectKey".
        Map<String, String> objectsToTag = new LinkedHashMap<>();
        addIfPresent(objectsToTag, context, "testObjectKey", "binary");
        addIfPresent(objectsToTag, context, "testObjectKeyWord", "word");
        addIfPresent(objectsToTag, context, "testObjectKeyPdf", "pdf");
        addIfPresent(objectsToTag, context, "testObjectKeyJpeg", "jpeg");

        // This guard also guarantees that iterator().next() below has an element.
        if (objectsToTag.isEmpty()) {
            return skip("Skipped: no test objects available "
                + "(PutObject/PutObjectWord/PutObjectPdf/PutObjectJpeg must run first)");
        }

        // An exception from putObjectTagging leaves the loop at once, so later objects stay
        // untagged while earlier ones keep their new tags.
        return timed(start -> {
            int taggedCount = 0;
            StringBuilder details = new StringBuilder();
            for (Map.Entry<String, String> entry : objectsToTag.entrySet()) {
                String objectKey = entry.getKey();
                String fileType = entry.getValue();

                // Add a verification tag plus a tag with the content type
                Tag verifyTag = Tag.builder().key("s3-compat-verify").value("test-tag-value").build();
                Tag fileTypeTag = Tag.builder().key("file-type").value(fileType).build();

                // PutObjectTagging replaces an object's whole tag set, so any tags already on
                // these objects are overwritten by these two.
                PutObjectTaggingRequest request = PutObjectTaggingRequest.builder()
                    .bucket(config.getBucketName())
                    .key(objectKey)
                    .tagging(Tagging.builder()
                        .tagSet(List.of(verifyTag, fileTypeTag))
                        .build())
                    .build();

                clientFactory.getS3Client().putObjectTagging(request);
                taggedCount++;
                log.info("PutObjectTagging succeeded: key='{}', file-type='{}'", objectKey,
                    fileType);
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(fileType).append("=ok");
            }
            // Reached only after every object was tagged; the stored key is the binary test object
            // whenever that one was present.
            context.put("taggedObjectKey", objectsToTag.keySet().iterator().next());
            return pass(start, "Tagged " + taggedCount + " object(s)");
        }, "Soft deletion via tagging (connector.s3.deletionTagInsteadOfDelete=true) and object "
                + "tagging (connector.s3.tagName/tagValue) will not work.",
            "Grant s3:PutObjectTagging IAM permission. If tagging is not needed, set "
                + "connector.s3.deletionTagInsteadOfDelete=false in alfresco-global.properties.");
    }

    private void addIfPresent(Map<String, String> map, CheckContext context, String contextKey,
                               String fileType) {
        // A null result leaves the map unchanged, so each missing upload only shrinks the set of
        // objects tagged.
        String key = context.get(contextKey, String.class);
        if (key != null) {
            map.put(key, fileType);
        }
    }
}
