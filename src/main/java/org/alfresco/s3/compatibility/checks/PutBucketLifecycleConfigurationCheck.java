/*
 * Writes a bucket lifecycle configuration holding one rule that aborts multipart uploads still
 * incomplete a day after they began, and passes when the call succeeds. Responses showing the
 * service lacks this API become a skip with advice on turning the rule off. Every other S3 error
 * is rethrown out of the lambda given to timed, together with impact and remedy texts.
 */
package org.alfresco.s3.compatibility.checks;

import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.AbortIncompleteMultipartUpload;
import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.ExpirationStatus;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Sets a bucket lifecycle configuration with an abort-incomplete-multipart-upload rule.
 * The Alfresco S3 connector auto-configures this rule on startup.
 */
@S3Operation(S3ApiOperation.PUT_BUCKET_LIFECYCLE_CONFIGURATION)
public class PutBucketLifecycleConfigurationCheck extends AbstractS3Check {

    @Override
    public String getName() {
        return "PutBucketLifecycleConfiguration";
    }

    @Override
    public String getDescription() {
        return "Set bucket lifecycle configuration (PutBucketLifecycleConfiguration API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context) {
        return timed(start -> {
            try {
                // The rule has a fixed id and is enabled. It aborts multipart uploads that remain
                // incomplete one day after initiation.
                LifecycleRule rule = LifecycleRule.builder()
                        .id("S3CompatVerifyLifecycleRule")
                        .status(ExpirationStatus.ENABLED)
                        .abortIncompleteMultipartUpload(AbortIncompleteMultipartUpload.builder()
                                .daysAfterInitiation(1)
                                .build())
                        .build();

                PutBucketLifecycleConfigurationRequest request = PutBucketLifecycleConfigurationRequest.builder()
                        .bucket(config.getBucketName())
                        .lifecycleConfiguration(BucketLifecycleConfiguration.builder()
                                .rules(List.of(rule))
                                .build())
                        .build();

                // Under S3 semantics this request replaces the bucket's whole lifecycle
                // configuration, so only this rule is kept.
                clientFactory.getS3Client().putBucketLifecycleConfiguration(request);

                log.info("PutBucketLifecycleConfiguration succeeded for bucket '{}'", config.getBucketName());

                return pass(start, "Lifecycle rule applied");
            } catch (S3Exception ex) {
                // errorCode falls back to an empty string when the error details or their code are
                // missing, so the test below and the messages never see null.
                String errorCode = ex.awsErrorDetails() != null && ex.awsErrorDetails().errorCode() != null
                        ? ex.awsErrorDetails().errorCode() : "";
                // Status 501, status 405, or a NotImplemented code is read as the API being absent
                // and becomes a skip. For example, a 405 with no code yields a message ending ':
                // (HTTP 405)'.
                if (ex.statusCode() == 501 || ex.statusCode() == 405 || "NotImplemented".equals(errorCode)) {
                    log.warn("PutBucketLifecycleConfiguration not supported: {} (HTTP {})", errorCode, ex.statusCode());
                    return skip(
                            "Bucket lifecycle configuration not supported by this S3-compatible system: " + errorCode + " (HTTP " + ex.statusCode() + ")",
                            "OPTIONAL: The connector will not auto-configure AbortIncompleteMultipartUpload rules. Incomplete multipart uploads may accumulate and consume storage.",
                            "No action needed if your storage system handles multipart cleanup automatically. Set connector.s3.abortIncompleteMultipartUploadDays=0 in alfresco-global.properties to suppress the connector's attempt to set this rule.");
                }
                // Any other S3 error, such as a 403, is rethrown to timed instead of becoming a
                // skip.
                throw ex;
            }
        },
        "The connector's auto-configuration of multipart upload cleanup rules will fail on startup.",
        "Set connector.s3.abortIncompleteMultipartUploadDays=0 in alfresco-global.properties to disable the lifecycle rule.");
    }
}
