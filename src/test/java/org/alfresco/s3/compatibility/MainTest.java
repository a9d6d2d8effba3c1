package org.alfresco.s3.compatibility;

import static org.alfresco.s3.compatibility.S3MockServer.args;
import static org.alfresco.s3.compatibility.S3MockServer.config;
import static org.alfresco.s3.compatibility.S3MockServer.newBucket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.s3.compatibility.checks.S3CompatibilityCheck;
import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import picocli.CommandLine;
import software.amazon.awssdk.services.s3.model.BucketVersioningStatus;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.PutBucketVersioningRequest;

/**
 * Runs the tool as a user does, against the S3Mock server, and reads its exit code, output and
 * JSON report.
 */
class MainTest
{
    @TempDir
    Path tempDir;

    @Test
    void listChecksPrintsEveryCheckWithItsOperationsWithoutEndpoint() throws Exception
    {
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--list-checks")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.waitFor());
        assertTrue(output.contains("Available checks (26):"), output);
        for (S3CompatibilityCheck check : VerificationRunner.buildCheckList())
        {
            assertTrue(output.contains("  " + check.getName() + " "), check.getName());
        }
        assertTrue(output.contains("S3TransferManager.upload, S3Client.headObject"), output);
        assertTrue(output.contains("S3Presigner.presignGetObject"), output);
    }

    @Test
    void missingRequiredOptionIsUsageError() throws Exception
    {
        StringWriter err = new StringWriter();
        int exitCode = new CommandLine(new Main()).setErr(new PrintWriter(err))
                .execute("-e", S3MockServer.endpoint(), "-a", "any");

        assertEquals(2, exitCode);
        assertTrue(err.toString().contains("Missing required option: '--secret-key=<secretKey>'"), err.toString());
    }

    @Test
    void malformedEndpointIsFatalError() throws Exception
    {
        PrintStream originalErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        int exitCode;
        try
        {
            exitCode = run("-e", "ht tp://localhost", "-a", "any", "-s", "any");
        }
        finally
        {
            System.setErr(originalErr);
        }

        assertEquals(2, exitCode);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Fatal error: Illegal character in scheme name"));
    }

    @Test
    void fullRunReportsEveryCheckAndFailsOnS3MockLimits() throws Exception
    {
        String bucket = newBucket();
        try (S3ClientFactory factory = new S3ClientFactory(config(bucket)))
        {
            createVersionedBucket(factory, bucket);
        }
        Path report = tempDir.resolve("report.json");

        int exitCode = run(args(bucket, "--kms-key-id", S3MockServer.KMS_KEY_ID, "--output", report.toString()));

        // S3Mock answers GetObjectLockConfiguration and RestoreObject with 400, and loses the
        // bucket's objects on PutBucketLifecycleConfiguration, so the checks after it that read the
        // test object find it gone: PresignedUrl fails, ListObjectVersions finds no version and the
        // version checks skip.
        Map<String, String> expected = new LinkedHashMap<>();
        for (S3CompatibilityCheck check : VerificationRunner.buildCheckList())
        {
            expected.put(check.getName(), "PASS");
        }
        expected.put("GetObjectLockConfiguration", "FAIL");
        expected.put("RestoreObject", "FAIL");
        expected.put("PresignedUrl", "FAIL");
        expected.put("GetObjectByVersionId", "SKIP");
        expected.put("HeadObjectByVersionId", "SKIP");

        JsonNode json = new ObjectMapper().readTree(report.toFile());
        Map<String, String> statuses = new LinkedHashMap<>();
        json.get("results").forEach(r -> statuses.put(r.get("name").asText(), r.get("status").asText()));
        assertEquals(expected, statuses);
        assertEquals(List.copyOf(expected.keySet()), List.copyOf(statuses.keySet()));
        assertEquals(1, exitCode);
        assertEquals(bucket, json.get("bucket").asText());
        assertEquals(26, json.get("summary").get("total").asInt());
        assertEquals(3, json.get("summary").get("failed").asInt());
        assertTrue(findResult(json, "PutObjectWithEncryption").get("message").asText().contains("KMS=PASS"));
    }

    @Test
    void checksPullInTheirDependenciesInListOrder() throws Exception
    {
        assertEquals(List.of("PutObject", "PutObjectWord", "PutObjectPdf", "PutObjectJpeg", "PutObjectTagging",
                "GetObjectTagging"), runChecks("getobjecttagging"));
    }

    @Test
    void dependencyResolution() throws Exception
    {
        // In the order of the check list, not of the request; a check requested and also pulled in
        // as a dependency, in another case, runs once
        assertEquals(List.of("PutObject", "GetObject", "HeadObject"), runChecks("HeadObject,GetObject,putobject"));
        // A name that matches no check is dropped
        assertEquals(List.of("HeadBucket"), runChecks("NoSuchCheck,HeadBucket"));
    }

    @Test
    void skippedChecksAreReportedAsSkip() throws Exception
    {
        Path report = tempDir.resolve("report.json");

        int exitCode = run(args(newBucket(), "--checks", "HeadBucket,CreateBucket", "--skip", "createbucket",
                "--output", report.toString()));

        assertEquals(0, exitCode);
        JsonNode skipped = findResult(new ObjectMapper().readTree(report.toFile()), "CreateBucket");
        assertEquals("SKIP", skipped.get("status").asText());
        assertEquals("Excluded via --skip / S3_SKIP_CHECKS", skipped.get("message").asText());
    }

    @Test
    void cleanupRemovesTestObjectsUnlessDisabled() throws Exception
    {
        String cleaned = newBucket();
        String kept = newBucket();
        try (S3ClientFactory factory = new S3ClientFactory(config(cleaned)))
        {
            createVersionedBucket(factory, cleaned);

            assertEquals(0, run(args(cleaned, "--checks", "PutObject,CopyObject")));
            assertEquals(0, run(args(kept, "--checks",
                    "PutObject,CopyObject,CreateBucket,PutObjectLegalHold,PutObjectWithRetention", "--no-cleanup")));

            assertEquals(0, countVersions(factory, cleaned));
            assertEquals(2, countVersions(factory, kept));
            // A later run reuses the temporary buckets that --no-cleanup kept
            assertEquals(0, run(args(kept, "--checks", "CreateBucket,PutObjectLegalHold,PutObjectWithRetention")));
        }
    }

    @Test
    void missingBucketIsCreated() throws Exception
    {
        String bucket = newBucket();

        assertEquals(0, run(args(bucket, "--checks", "HeadBucket")));

        try (S3ClientFactory factory = new S3ClientFactory(config(bucket)))
        {
            factory.getS3Client().headBucket(HeadBucketRequest.builder().bucket(bucket).build());
        }
    }

    @Test
    void forcePathStyleFlagKeepsPathStyleOn() throws Exception
    {
        Path report = tempDir.resolve("report.json");

        int exitCode = run(args(newBucket(), "--force-path-style", "--checks", "HeadBucket",
                "--output", report.toString()));

        assertEquals(0, exitCode);
        assertTrue(new ObjectMapper().readTree(report.toFile()).get("forcePathStyle").asBoolean());
    }

    private static int run(String... args)
    {
        return new CommandLine(new Main()).execute(args);
    }

    /** Runs the given --checks in a new bucket and returns the names of the checks reported. */
    private List<String> runChecks(String checks) throws Exception
    {
        Path report = tempDir.resolve("checks.json");
        assertEquals(0, run(args(newBucket(), "--checks", checks, "--output", report.toString())));
        List<String> names = new ArrayList<>();
        new ObjectMapper().readTree(report.toFile()).get("results").forEach(r -> names.add(r.get("name").asText()));
        return names;
    }

    private static JsonNode findResult(JsonNode report, String name)
    {
        for (JsonNode result : report.get("results"))
        {
            if (name.equals(result.get("name").asText()))
            {
                return result;
            }
        }
        throw new AssertionError("No result for " + name);
    }

    private static void createVersionedBucket(S3ClientFactory factory, String bucket)
    {
        factory.getS3Client().createBucket(CreateBucketRequest.builder().bucket(bucket).build());
        factory.getS3Client().putBucketVersioning(PutBucketVersioningRequest.builder().bucket(bucket)
                .versioningConfiguration(c -> c.status(BucketVersioningStatus.ENABLED)).build());
    }

    private static int countVersions(S3ClientFactory factory, String bucket)
    {
        return factory.getS3Client().listObjectVersions(ListObjectVersionsRequest.builder()
                .bucket(bucket).prefix("s3-compat-verify/").build()).versions().size();
    }
}
