/*
 * Holds the run settings that Picocli binds from command-line options onto these private fields,
 * with each option's ${...} default expression falling back to an environment variable. Callers
 * read the values only through the getters, which are plain reads except for the two list getters.
 * A default written as ${NAME:-value} uses the text after :- when the variable is unset. A default
 * with no fallback can leave the field null when neither the option nor the variable is given.
 */
package org.alfresco.s3.compatibility.config;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Configuration holder for S3 compatibility verification settings.
 * Can be populated from CLI arguments via Picocli or from environment variables.
 */
public class S3CompatibilityConfig {

    @CommandLine.Option(names = {"--endpoint", "-e"},
            description = "S3-compatible endpoint URL (e.g. http://minio:9000)",
            required = true,
            defaultValue = "${S3_ENDPOINT}")
    private String endpoint;

    @CommandLine.Option(names = {"--access-key", "-a"},
            description = "Access key for authentication",
            required = true,
            defaultValue = "${S3_ACCESS_KEY}")
    private String accessKey;

    @CommandLine.Option(names = {"--secret-key", "-s"},
            description = "Secret key for authentication",
            required = true,
            defaultValue = "${S3_SECRET_KEY}")
    private String secretKey;

    @CommandLine.Option(names = {"--bucket", "-b"},
            description = "Bucket name to use for testing (created if it doesn't exist)",
            defaultValue = "${S3_BUCKET:-s3-compat-verify-test}")
    private String bucketName;

    /**
     * S3ClientFactory feeds this to Region.of; it is us-east-1 when S3_REGION is unset.
     */
    @CommandLine.Option(names = {"--region", "-r"},
            description = "AWS region (default: us-east-1)",
            defaultValue = "${S3_REGION:-us-east-1}")
    private String region;

    /**
     * It is true unless S3_FORCE_PATH_STYLE says otherwise, and fallbackValue gives true when the
     * option appears without a value. S3ClientFactory applies it to the sync, async and presigner
     * clients.
     */
    @CommandLine.Option(names = "--force-path-style",
            description = "Use path-style access (required for most S3-compatible systems like MinIO)",
            defaultValue = "${S3_FORCE_PATH_STYLE:-true}",
            fallbackValue = "true")
    private boolean forcePathStyle;

    /**
     * split breaks one comma-joined value into entries, so --skip A,B yields [A, B]. The variable
     * has no fallback, which can leave this field null; getSkipChecks covers that case.
     */
    @CommandLine.Option(names = "--skip",
            description = "Comma-separated list of check names to skip",
            split = ",",
            defaultValue = "${S3_SKIP_CHECKS}")
    private List<String> skipChecks = new ArrayList<>();

    @CommandLine.Option(names = {"--checks", "-c"},
            description = "Comma-separated list of check names to run (default: all). Dependencies are auto-included (e.g. GetObject auto-includes PutObject). Use --list-checks to see available names.",
            split = ",",
            defaultValue = "${S3_CHECKS}")
    private List<String> runChecks = new ArrayList<>();

    @CommandLine.Option(names = "--list-checks",
            description = "Print available check names and exit")
    private boolean listChecks;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "Output file path for JSON report",
            defaultValue = "${S3_OUTPUT_FILE}")
    private String outputFile;

    /**
     * negatable adds --no-cleanup, which sets this to false; otherwise it is true unless
     * S3_CLEANUP overrides it.
     */
    @CommandLine.Option(names = "--cleanup",
            negatable = true,
            description = "Delete test objects after verification (default: true). Use --no-cleanup to retain test objects.",
            defaultValue = "${S3_CLEANUP:-true}",
            fallbackValue = "true")
    private boolean cleanup;

    /**
     * Null when neither the option nor S3_KMS_KEY_ID is set.
     */
    @CommandLine.Option(names = "--kms-key-id",
            description = "KMS Key ID for SSE-KMS encryption check (e.g. ARN, alias, or key ID). Maps to connector property connector.s3.awsKmsKeyId. If not provided, the KMS portion of the encryption check will be skipped.",
            defaultValue = "${S3_KMS_KEY_ID}")
    private String kmsKeyId;

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getRegion() {
        return region;
    }

    public boolean isForcePathStyle() {
        return forcePathStyle;
    }

    public List<String> getSkipChecks() {
        // Returns the bound list itself, or a new empty list when the field is null. Callers never
        // get null, but any changes they make to that empty list are not kept.
        return skipChecks != null ? skipChecks : new ArrayList<>();
    }

    public String getOutputFile() {
        return outputFile;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    public List<String> getRunChecks() {
        // Uses the same null guard as getSkipChecks.
        return runChecks != null ? runChecks : new ArrayList<>();
    }

    public boolean isListChecks() {
        return listChecks;
    }

    public String getKmsKeyId() {
        return kmsKeyId;
    }
}
