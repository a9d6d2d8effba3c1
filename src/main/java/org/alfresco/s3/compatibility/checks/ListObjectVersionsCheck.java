package org.alfresco.s3.compatibility.checks;

import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsResponse;
import software.amazon.awssdk.services.s3.model.ObjectVersion;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.paginators.ListObjectVersionsIterable;

/**
 * Checks the ability to list object versions from the bucket.
 * <p>
 * The connector uses {@code ListObjectVersions} when Object Lock (WORM) is enabled
 * to find version IDs of objects for legal hold operations.
 * This operation is paginated — the check verifies that the operation completes
 * and reports the number of version(s) found.
 * <p>
 * If versioning is not enabled, ListObjectVersions may still succeed but return 0 versions.
 * The returned versionId is stored in the check context for the version-specific checks.
 */
@S3Operation(S3ApiOperation.LIST_OBJECT_VERSIONS)
public class ListObjectVersionsCheck extends AbstractS3Check {

    @Override
    public String getName()
    {
        return "ListObjectVersions";
    }

    @Override
    public String getDescription()
    {
        return "List object versions — paginated (ListObjectVersions API, used for WORM/Object Lock)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context)
    {
        String objectKey = context.get("testObjectKey", String.class);
        if (objectKey == null)
        {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        return timed(start ->
        {
            try
            {
                // prefix matches any key that begins with objectKey, so versions of other keys
                // sharing that prefix are counted too. maxKeys(20) sets the page size, not a total
                // limit.
                ListObjectVersionsRequest request = ListObjectVersionsRequest.builder()
                        .bucket(config.getBucketName())
                        .maxKeys(20)
                        .prefix(objectKey)
                        .build();

                // The paginator sends follow-up requests lazily as the loop advances. Every page
                // is fetched, and an error on any page surfaces inside the loop.
                ListObjectVersionsIterable versionListing = clientFactory.getS3Client().listObjectVersionsPaginator(request);

                String lastVersionId = null;
                int totalVersions = 0;

                for (ListObjectVersionsResponse page : versionListing)
                {
                    // versions() holds only object versions. Delete markers are listed separately
                    // and are not counted.
                    List<ObjectVersion> versions = page.versions();
                    totalVersions += versions.size();

                    // Track the last version ID seen
                    if (!versions.isEmpty())
                    {
                        // This is overwritten on each non-empty page, so it ends as the last entry
                        // of the last non-empty page. For example, pages [v1,v2],[v3] leave v3.
                        lastVersionId = versions.get(versions.size() - 1).versionId();
                    }
                }

                // Store version ID in context for the version-specific checks
                if (lastVersionId != null)
                {
                    // Nothing is stored when no version was found, so the version-specific checks
                    // skip. Any earlier value in the context is not overwritten here.
                    context.put("testObjectVersionId", lastVersionId);
                }

                if (totalVersions == 0)
                {
                    log.info("ListObjectVersions succeeded but returned 0 versions " +
                             "(versioning may not be enabled)");
                    return pass(start, "ListObjectVersions API is supported — 0 versions returned " +
                                       "(bucket versioning may not be enabled)");
                }

                log.info("ListObjectVersions succeeded: {} version(s) found, first versionId='{}'",
                         totalVersions, lastVersionId);
                return pass(start, "Listed " + totalVersions + " version(s) for object, " +
                                   "first versionId='" + lastVersionId + "'");
            }
            catch (S3Exception e)
            {
                // Only 501 and 405 are skips; NoSuchVersion is not handled here. Other errors,
                // such as 403, are rethrown to timed.
                if (e.statusCode() == 501 || e.statusCode() == 405)
                {
                    log.warn("ListObjectVersions not supported: {} ({})",
                             e.awsErrorDetails().errorCode(), e.statusCode());
                    return skip("ListObjectVersions not supported by this S3-compatible system: "
                                + e.awsErrorDetails().errorCode(),
                            "OPTIONAL: Object versioning and WORM features will not be available. " +
                            "The connector uses this API to find version IDs for Object Lock legal holds.",
                            "No action needed if you are not using Object Lock / WORM. " +
                            "To enable: ensure bucket versioning is enabled and the storage system " +
                            "supports the ListObjectVersions API.");
                }
                throw e;
            }
        },
        "The connector cannot list object versions. Object Lock legal hold operations will fail.",
        "Grant s3:ListBucketVersions IAM permission and ensure bucket versioning is enabled.");
    }
}
