package org.alfresco.s3.compatibility;

import static org.alfresco.s3.compatibility.S3MockServer.config;
import static org.alfresco.s3.compatibility.S3MockServer.newBucket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.alfresco.s3.compatibility.checks.CheckContext;
import org.alfresco.s3.compatibility.checks.CheckResult;
import org.alfresco.s3.compatibility.checks.PutObjectJpegCheck;
import org.alfresco.s3.compatibility.checks.PutObjectPdfCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWithEncryptionCheck;
import org.alfresco.s3.compatibility.checks.PutObjectWordCheck;
import org.alfresco.s3.compatibility.checks.S3CompatibilityCheck;
import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Runs single checks against the S3Mock server with the client factory the tool builds.
 */
class ChecksTest
{
    @Test
    void fileTypeUploadsReadBackAsTheirFormat() throws Exception
    {
        String bucket = newBucket();
        S3CompatibilityConfig config = config(bucket);
        try (S3ClientFactory factory = new S3ClientFactory(config))
        {
            factory.getS3Client().createBucket(CreateBucketRequest.builder().bucket(bucket).build());
            CheckContext context = new CheckContext();

            byte[] word = upload(new PutObjectWordCheck(), "testObjectKeyWord", factory, config, context);
            boolean hasDocument = false;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(word)))
            {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                {
                    hasDocument |= entry.getName().equals("word/document.xml");
                }
            }
            assertTrue(hasDocument);

            String pdf = new String(upload(new PutObjectPdfCheck(), "testObjectKeyPdf", factory, config, context),
                    StandardCharsets.US_ASCII);
            assertTrue(pdf.startsWith("%PDF-"));
            assertTrue(pdf.trim().endsWith("%%EOF"));

            byte[] jpeg = upload(new PutObjectJpegCheck(), "testObjectKeyJpeg", factory, config, context);
            assertNotNull(ImageIO.read(new ByteArrayInputStream(jpeg)));
        }
    }

    @Test
    void encryptionClassifiesS3Errors() throws Exception
    {
        // A missing bucket is an error, not an unsupported encryption mode
        S3CompatibilityConfig missingBucket = config(newBucket(), "--kms-key-id", S3MockServer.KMS_KEY_ID);
        try (S3ClientFactory factory = new S3ClientFactory(missingBucket))
        {
            CheckResult result = new PutObjectWithEncryptionCheck().execute(factory, missingBucket, new CheckContext());
            assertEquals(CheckResult.Status.FAIL, result.status());
            assertTrue(result.message().startsWith("Server-side encryption check failed:"), result.message());
        }

        // An unknown KMS key alone does not fail the check when AES256 works
        String bucket = newBucket();
        S3CompatibilityConfig unknownKey = config(bucket, "--kms-key-id", "unknown-key");
        try (S3ClientFactory factory = new S3ClientFactory(unknownKey))
        {
            factory.getS3Client().createBucket(CreateBucketRequest.builder().bucket(bucket).build());
            CheckResult result = new PutObjectWithEncryptionCheck().execute(factory, unknownKey, new CheckContext());
            assertEquals(CheckResult.Status.PASS, result.status(), result.message());
            assertTrue(result.message().contains("AES256=PASS"), result.message());
        }
    }

    /** Runs the check, which must pass, and downloads the object it stored under contextKey. */
    private static byte[] upload(S3CompatibilityCheck check, String contextKey, S3ClientFactory factory,
                                 S3CompatibilityConfig config, CheckContext context) throws Exception
    {
        CheckResult result = check.execute(factory, config, context);
        assertEquals(CheckResult.Status.PASS, result.status(), result.message());
        return factory.getS3Client().getObjectAsBytes(GetObjectRequest.builder()
                .bucket(config.getBucketName()).key(context.get(contextKey, String.class)).build()).asByteArray();
    }
}
