/*
 * Runs a fixed, ordered set of S3 checks against one bucket. It builds the full check list,
 * narrows it to the requested names plus their declared dependencies, marks skipped names, and
 * executes the rest one after another with a single shared context. Before the loop it tries to
 * create the bucket if HeadBucket answers 404. After the loop, when cleanup is on, it deletes
 * everything under the test prefix, first version by version and, if that throws, by plain
 * listing. Check exceptions become FAIL results, while bucket-creation and cleanup errors are only
 * logged, and check names are matched case-insensitively throughout.
 */
package org.alfresco.s3.compatibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.s3.compatibility.checks.CheckContext;
import org.alfresco.s3.compatibility.checks.CheckResult;
import org.alfresco.s3.compatibility.checks.CopyObjectCheck;
import org.alfresco.s3.compatibility.checks.CopyObjectWithStorageClassCheck;
import org.alfresco.s3.compatibility.checks.CreateBucketCheck;
import org.alfresco.s3.compatibility.checks.DeleteObjectCheck;
import org.alfresco.s3.compatibility.checks.GetBucketLifecycleConfigurationCheck;
import org.alfresco.s3.compatibility.checks.GetObjectByVersionIdCheck;
import org.alfresco.s3.compatibility.checks.GetObjectCheck;
import org.alfresco.s3.compatibility.checks.GetObjectLockConfigurationCheck;
import org.alfresco.s3.compatibility.checks.GetObjectTaggingCheck;
import org.alfresco.s3.compatibility.checks.HeadBucketCheck;
import org.alfresco.s3.compatibility.checks.HeadObjectByVersionIdCheck;
import org.alfresco.s3.compatibility.checks.HeadObjectCheck;
import org.alfresco.s3.compatibility.checks.ListObjectVersionsCheck;
import org.alfresco.s3.compatibility.checks.PresignedUrlCheck;
import org.alfresco.s3.compatibility.checks.PutBucketLifecycleConfigurationCheck;
import org.alfresco.s3.compatibility.checks.PutObjectCheck;
import org.alfresco.s3.compatibility.checks.PutObjectJpegCheck;
import org.alfresco.s3.compatibility.checks.PutObjectLegalHoldCheck;
import org.alfresco.s3.compatibility.checks.PutObjectMultipartCheck;
import org.alfresco.s3.compatibility.checks.PutObjectPdfCheck;
import org.alfresco.s3.compatibility.checks.PutObjectTaggingCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWithEncryptionCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWithRetentionCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWithTaggingCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWordCheck;
import org.alfresco.s3.compatibility.checks.RestoreObjectCheck;
import org.alfresco.s3.compatibility.checks.S3ApiOperation;
import org.alfresco.s3.compatibility.checks.S3CompatibilityCheck;
import org.alfresco.s3.compatibility.checks.S3Operation;
import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Orchestrates the execution of all S3 compatibility checks.
 * <p>
 * Checks are executed sequentially in a defined order because later checks
 * depend on objects created by earlier checks (e.g., GetObject depends on PutObject).
 * The {@link CheckContext} shares state between checks.
 */
public class VerificationRunner
{
    private static final Logger LOG = LoggerFactory.getLogger(VerificationRunner.class);

    /**
     * Cleanup deletes every object, version and delete marker listed under this prefix in the
     * bucket, not only those written during the current run.
     */
    private static final String TEST_PREFIX = "s3-compat-verify/";

    /**
     * Defines which checks depend on which other checks (and therefore which checks
     * must run before them to satisfy preconditions). Keys are check names, values
     * are the names they directly depend on.
     */
    private static final Map<String, List<String>> DEPENDENCIES = Map.ofEntries(
            Map.entry("GetObject", List.of("PutObject")),
            Map.entry("HeadObject", List.of("PutObject")),
            Map.entry("CopyObject", List.of("PutObject")),
            Map.entry("CopyObjectWithStorageClass", List.of("PutObject", "CopyObject")),
            Map.entry("PutObjectWithTagging", List.of("PutObject")),
            Map.entry("PutObjectTagging", List.of("PutObject", "PutObjectWord", "PutObjectPdf", "PutObjectJpeg")),
            Map.entry("GetObjectTagging", List.of("PutObject", "PutObjectTagging")),
            Map.entry("PutObjectMultipart", List.of("PutObject")),
            Map.entry("RestoreObject", List.of("PutObject")),
            Map.entry("PresignedUrl", List.of("PutObject")),
            Map.entry("DeleteObject", List.of("PutObject")),
            Map.entry("ListObjectVersions", List.of("PutObject")),
            Map.entry("PutObjectLegalHold", List.of("PutObject", "ListObjectVersions")),
            Map.entry("PutObjectWithRetention", List.of("PutObject")),
            Map.entry("GetObjectByVersionId", List.of("PutObject", "ListObjectVersions")),
            Map.entry("HeadObjectByVersionId", List.of("PutObject", "ListObjectVersions"))
    );

    /**
     * Builds the full list of checks. PutObjectCheck runs before the other object
     * checks so they can find the test objects it creates.
     */
    public static List<S3CompatibilityCheck> buildCheckList()
    {
        // New check instances are made on every call, and resolveChecks keeps this order when
        // filtering, so this sequence is the execution order; each name listed as a dependency in
        // DEPENDENCIES appears earlier here than the check that needs it.
        List<S3CompatibilityCheck> checks = new ArrayList<>();

        // Bucket-level checks (don't depend on objects)
        checks.add(new HeadBucketCheck());
        // By the time this runs, runAll has already tried to create the bucket through
        // ensureBucketExists, so the bucket may exist before CreateBucket executes.
        checks.add(new CreateBucketCheck());

        // Core object operations
        checks.add(new PutObjectCheck());
        // The Word, PDF and JPEG uploads are all dependencies of PutObjectTagging, so selecting
        // PutObjectTagging alone pulls in these three plus PutObject.
        checks.add(new PutObjectWordCheck());
        checks.add(new PutObjectPdfCheck());
        checks.add(new PutObjectJpegCheck());
        checks.add(new PutObjectWithEncryptionCheck());
        checks.add(new PutObjectWithTaggingCheck());
        checks.add(new PutObjectMultipartCheck());
        checks.add(new GetObjectCheck());
        checks.add(new HeadObjectCheck());
        checks.add(new CopyObjectCheck());
        // Listed after CopyObject because DEPENDENCIES makes it depend on both PutObject and
        // CopyObject.
        checks.add(new CopyObjectWithStorageClassCheck());

        // Object tagging
        checks.add(new PutObjectTaggingCheck());
        // Placed directly after PutObjectTagging, which it depends on.
        checks.add(new GetObjectTaggingCheck());

        // Bucket configuration (lifecycle and object lock)
        checks.add(new PutBucketLifecycleConfigurationCheck());
        // Neither the lifecycle checks nor the object-lock check are keys in DEPENDENCIES, so
        // selecting one of them with --checks runs it with nothing else added.
        checks.add(new GetBucketLifecycleConfigurationCheck());
        checks.add(new GetObjectLockConfigurationCheck());

        // Versioned object checks
        checks.add(new ListObjectVersionsCheck());
        // The legal-hold and both by-version-id checks depend on ListObjectVersions, which is why
        // they follow it here.
        checks.add(new PutObjectLegalHoldCheck());
        checks.add(new PutObjectWithRetentionCheck());
        checks.add(new GetObjectByVersionIdCheck());
        checks.add(new HeadObjectByVersionIdCheck());

        // Archival-related checks
        checks.add(new RestoreObjectCheck());

        // General
        checks.add(new PresignedUrlCheck());

        // Cleanup
        checks.add(new DeleteObjectCheck());

        return checks;
    }

    /**
     * Prints all available check names and descriptions to stdout.
     */
    public void printAvailableChecks()
    {
        // The full list is built only to read names, descriptions and annotations; no check is
        // executed.
        List<S3CompatibilityCheck> checks = buildCheckList();
        System.out.println();
        System.out.println("Available checks (" + checks.size() + "):");
        System.out.println();
        System.out.printf("  %-36s %-52s %s%n", "NAME", "DESCRIPTION", "S3 API OPERATIONS");
        // The rule widths of 36 and 52 match the padded column widths in the format string above.
        System.out.println("  " + "─".repeat(36) + " " + "─".repeat(52) + " " + "─".repeat(40));

        for (S3CompatibilityCheck check : checks)
        {
            // Checks without an @S3Operation annotation visible through reflection show a dash in
            // the operations column.
            S3Operation annotation = check.getClass().getAnnotation(S3Operation.class);
            String ops = annotation != null
                    ? Arrays.stream(annotation.value())
                            .map(S3ApiOperation::getApiName)
                            .collect(Collectors.joining(", "))
                    : "—";
            // The %-36s and %-52s specifiers pad but do not truncate, so a longer name or
            // description pushes the later columns to the right.
            System.out.printf("  %-36s %-52s %s%n", check.getName(), check.getDescription(), ops);
        }

        System.out.println();
        System.out.println("Usage examples:");
        System.out.println("  --checks HeadBucket                    Run a single check");
        System.out.println("  --checks PutObject,GetObject           Run multiple checks (dependencies auto-included)");
        // This example holds because DEPENDENCIES maps GetObject to PutObject.
        System.out.println("  --checks GetObject                     Auto-includes PutObject as a dependency");
        System.out.println("  --skip RestoreObject                   Run all except RestoreObject");
        System.out.println();
    }

    /**
     * Resolves which checks to run based on the {@code --checks} option,
     * pulling in transitive dependencies automatically.
     *
     * @param requestedNames check names from {@code --checks}, or empty for all
     * @return ordered list of checks to execute
     */
    private List<S3CompatibilityCheck> resolveChecks(List<String> requestedNames)
    {
        List<S3CompatibilityCheck> allChecks = buildCheckList();

        // With no names given, every check is returned; the skip list is applied later in runAll,
        // not here.
        if (requestedNames == null || requestedNames.isEmpty())
        {
            // No filtering — run all checks
            return allChecks;
        }

        // Build the set of checks to include (with dependencies)
        Set<String> needed = new LinkedHashSet<>();
        // Each name is trimmed before lookup. A name that matches no check is still added to
        // needed but is ignored by the filter below, so typos and empty entries are dropped
        // without any error.
        for (String name : requestedNames)
        {
            addWithDependencies(name.trim(), needed);
        }

        // Keep original ordering, include only needed checks
        List<S3CompatibilityCheck> filtered = new ArrayList<>();
        // Iterating allChecks instead of needed makes the result follow buildCheckList order, not
        // request order; for example "GetObject,HeadBucket" gives needed = {PutObject, GetObject,
        // HeadBucket} but runs HeadBucket, PutObject, GetObject.
        for (S3CompatibilityCheck check : allChecks)
        {
            // This is a case-insensitive linear scan of needed for each check, so "getobject"
            // selects GetObject.
            if (needed.stream().anyMatch(n -> n.equalsIgnoreCase(check.getName())))
            {
                filtered.add(check);
            }
        }
        return filtered;
    }

    /**
     * Depth-first: dependencies are inserted before the name itself. Because a name is added only
     * after its dependencies return, the guard below stops repeats of shared dependencies such as
     * PutObject but would not stop a cycle, so DEPENDENCIES must stay acyclic.
     */
    private void addWithDependencies(String checkName, Set<String> needed)
    {
        // Avoid infinite recursion
        if (needed.stream().anyMatch(n -> n.equalsIgnoreCase(checkName)))
        {
            return;
        }

        // Add dependencies first
        for (var entry : DEPENDENCIES.entrySet())
        {
            // All entries are scanned with equalsIgnoreCase instead of a map lookup so lowercase
            // input still finds its entry. Example: GetObjectTagging adds PutObject, then
            // PutObjectTagging's remaining dependencies PutObjectWord, PutObjectPdf and
            // PutObjectJpeg, then PutObjectTagging, then GetObjectTagging.
            if (entry.getKey().equalsIgnoreCase(checkName))
            {
                for (String dep : entry.getValue())
                {
                    addWithDependencies(dep, needed);
                }
            }
        }
        // The name is stored as typed (trimmed), not in canonical case; resolveChecks compares it
        // case-insensitively.
        needed.add(checkName);
    }

    /**
     * Runs all checks and returns the list of results.
     * Respects {@code --checks} and {@code --skip} configuration.
     */
    public List<CheckResult> runAll(S3ClientFactory clientFactory, S3CompatibilityConfig config)
    {
        // Resolve which checks to run (filtered by --checks + auto-dependencies)
        List<S3CompatibilityCheck> checks = resolveChecks(config.getRunChecks());
        // Skip names are trimmed and lowercased to compare with lowercased check names. Skipping
        // does not remove the checks that depend on a skipped one: --checks GetObject --skip
        // PutObject runs GetObject without its upload.
        List<String> skipList = config.getSkipChecks().stream()
                .map(String::trim)
                .map(String::toLowerCase)
                .toList();

        // Build list of explicitly requested check names (lowercase) for dep detection
        Set<String> explicitlyRequested = new LinkedHashSet<>();
        // This loop and isSelectiveRun dereference getRunChecks directly, so it must return a
        // non-null list here even though resolveChecks accepts null.
        for (String name : config.getRunChecks()) {
            explicitlyRequested.add(name.trim().toLowerCase());
        }

        // One context instance is passed to every check in order, so state written by an earlier
        // check is what later checks read.
        CheckContext context = new CheckContext();

        List<CheckResult> results = new ArrayList<>();

        boolean isSelectiveRun = !config.getRunChecks().isEmpty();

        LOG.info("-- S3 Compatibility Verification --");
        LOG.info("Endpoint: {} | Bucket: {} | Region: {}", config.getEndpoint(), config.getBucketName(), config.getRegion());
        LOG.info("Checks: {}{} | Cleanup: {}", checks.size(),
                isSelectiveRun ? " (selective)" : "",
                config.isCleanup() ? "on" : "off");

        // Runs before any check, HeadBucket included, and never aborts the run; its failures
        // surface only as later check results.
        ensureBucketExists(clientFactory, config);

        for (S3CompatibilityCheck check : checks)
        {
            // Check if this check is in the skip list
            if (skipList.contains(check.getName().toLowerCase()))
            {
                LOG.info("  [SKIP] {} -- excluded via --skip / S3_SKIP_CHECKS", check.getName());
                // Skipped checks still get a SKIP result so the report lists every resolved check.
                results.add(CheckResult.skip(check.getName(), check.getDescription()));
                continue;
            }

            // A check counts as a dependency when a selection was given and it was not named in
            // it; for example --checks GetObject logs PutObject with the [dep] tag.
            boolean isDep = isSelectiveRun && !explicitlyRequested.isEmpty()
                    && !explicitlyRequested.contains(check.getName().toLowerCase());
            String tag = isDep ? " [dep]" : "";
            LOG.info("  > {}{}", check.getName(), tag);

            try
            {
                CheckResult result = check.execute(clientFactory, config, context);
                results.add(result);
                LOG.info("  [{}] {} -- {} ({}ms)",
                        result.status(), result.name(), result.message(), result.durationMs());
                // Integrity details are logged only for checks that set them.
                if (result.contentIntegrity() != null)
                {
                    LOG.info("    >> integrity: {}", result.contentIntegrity());
                }
            }
            catch (Exception e)
            {
                LOG.error("Unexpected error in check '{}'", check.getName(), e);
                // Any exception escaping execute becomes a FAIL with a zero duration and the
                // exception message, and the loop continues, so later checks still run even if
                // state they need was never created.
                results.add(CheckResult.fail(check.getName(), check.getDescription(),
                        "Unexpected error", 0, e.getMessage()));
            }
        }

        // Cleanup test objects
        if (config.isCleanup())
        {
            // Runs after all checks regardless of failures, and only when cleanup is enabled.
            cleanup(clientFactory, config);
        }

        return results;
    }

    /**
     * Creates the configured bucket when HeadBucket answers 404. Any other error is only logged;
     * the checks then report it.
     */
    private void ensureBucketExists(S3ClientFactory clientFactory, S3CompatibilityConfig config)
    {
        try
        {
            try
            {
                clientFactory.getS3Client().headBucket(HeadBucketRequest.builder()
                        .bucket(config.getBucketName())
                        .build());
            }
            catch (S3Exception e)
            {
                // Only a 404 leads to bucket creation; any other status is rethrown to the outer
                // catch and merely logged.
                if (e.statusCode() != 404)
                {
                    throw e;
                }
                // The request sets only the bucket name, with no location or other bucket
                // configuration.
                clientFactory.getS3Client().createBucket(CreateBucketRequest.builder()
                        .bucket(config.getBucketName())
                        .build());
                LOG.info("Created bucket '{}'", config.getBucketName());
            }
        }
        catch (Exception e)
        {
            // Creation failures are logged as warnings and the run continues.
            LOG.warn("Could not make sure bucket '{}' exists: {}", config.getBucketName(), e.getMessage());
        }
    }

    private void cleanup(S3ClientFactory clientFactory, S3CompatibilityConfig config)
    {
        LOG.info("Cleaning up test objects with prefix '{}'...", TEST_PREFIX);
        try
        {
            // Try listObjectVersions first (versioning-aware cleanup)
            int count;
            // Each single delete failure is caught inside deleteAllVersions, so only listing
            // errors reach this catch; listing can fail after some deletions, and the fallback
            // then lists again from the start.
            try
            {
                count = deleteAllVersions(clientFactory, config);
            }
            catch (Exception e)
            {
                // Fallback if listObjectVersions is not supported
                LOG.info("listObjectVersions not available ({}), falling back to listObjectsV2 cleanup",
                        e.getMessage());
                // Without version IDs these deletes on a versioned bucket add delete markers
                // rather than remove stored versions, as S3 defines for unversioned deletes.
                count = deleteAllObjects(clientFactory, config);
            }
            LOG.info("Cleaned up {} test object(s)/version(s)", count);
        }
        catch (Exception e)
        {
            // Failures of the fallback as well land here, so cleanup never changes the run's
            // results.
            LOG.warn("Cleanup failed (non-critical): {}", e.getMessage());
        }
    }

    /**
     * Deletes all object versions and delete markers matching the test prefix.
     */
    private int deleteAllVersions(S3ClientFactory clientFactory, S3CompatibilityConfig config)
    {
        int count = 0;
        // The SDK paginator fetches pages as the loop iterates, so a listing error is thrown from
        // inside the loop below and propagates to cleanup.
        var versionPages = clientFactory.getS3Client().listObjectVersionsPaginator(
                ListObjectVersionsRequest.builder()
                        .bucket(config.getBucketName())
                        .prefix(TEST_PREFIX)
                        .build());

        for (var page : versionPages)
        {
            // The count covers both versions and delete markers, each counted only when its delete
            // call returns without an exception.
            if (page.versions() != null)
            {
                for (var version : page.versions())
                {
                    try
                    {
                        // Passing the version ID removes that specific version permanently instead
                        // of adding a delete marker.
                        clientFactory.getS3Client().deleteObject(DeleteObjectRequest.builder()
                                .bucket(config.getBucketName())
                                .key(version.key())
                                .versionId(version.versionId())
                                .build());
                        count++;
                    }
                    catch (Exception e)
                    {
                        LOG.warn("Failed to delete version '{}:{}': {}",
                                version.key(), version.versionId(), e.getMessage());
                    }
                }
            }
            // Delete markers are removed too, so no version history under the prefix remains when
            // every delete succeeds.
            if (page.deleteMarkers() != null)
            {
                for (var marker : page.deleteMarkers())
                {
                    try
                    {
                        clientFactory.getS3Client().deleteObject(DeleteObjectRequest.builder()
                                .bucket(config.getBucketName())
                                .key(marker.key())
                                .versionId(marker.versionId())
                                .build());
                        count++;
                    }
                    catch (Exception e)
                    {
                        LOG.warn("Failed to delete marker '{}:{}': {}",
                                marker.key(), marker.versionId(), e.getMessage());
                    }
                }
            }
        }
        return count;
    }

    /**
     * Fallback: deletes all objects matching the test prefix using listObjectsV2.
     */
    private int deleteAllObjects(S3ClientFactory clientFactory, S3CompatibilityConfig config)
    {
        int count = 0;
        var objectPages = clientFactory.getS3Client().listObjectsV2Paginator(
                ListObjectsV2Request.builder()
                        .bucket(config.getBucketName())
                        .prefix(TEST_PREFIX)
                        .build());

        // Per-object failures are logged and skipped, so the returned count is only the objects
        // whose delete returned normally.
        for (var page : objectPages)
        {
            for (var obj : page.contents())
            {
                try
                {
                    clientFactory.getS3Client().deleteObject(DeleteObjectRequest.builder()
                            .bucket(config.getBucketName())
                            .key(obj.key())
                            .build());
                    count++;
                }
                catch (Exception e)
                {
                    LOG.warn("Failed to delete test object '{}': {}", obj.key(), e.getMessage());
                }
            }
        }
        return count;
    }
}
