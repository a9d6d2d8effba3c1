/*
 * Checks that presigned GET URLs work by downloading the object stored under testObjectKey in the
 * shared context over a plain HttpURLConnection, with no credentials. A first URL must return HTTP
 * 200 or the check fails. Only after that is a second URL signed with response-content-disposition
 * and response-content-type overrides, and the returned Content-Disposition and Content-Type
 * headers are inspected. The override findings are only appended to the pass message, so they
 * never turn a passing check into a failure. It must run after the check that stores the key;
 * otherwise it skips.
 */
package org.alfresco.s3.compatibility.checks;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

/**
 * Generates presigned GET URLs and downloads content without authentication.
 * This validates Direct Access URLs (DAU) support.
 * 
 * Also tests response-content-disposition and response-content-type overrides
 * to ensure S3 objects can be downloaded with custom headers like filenames.
 */
@S3Operation(S3ApiOperation.PRESIGN_GET_OBJECT)
public class PresignedUrlCheck extends AbstractS3Check {

    @Override
    public String getName() {
        return "PresignedUrl";
    }

    @Override
    public String getDescription() {
        return "Generate and validate presigned GET URLs with response overrides (S3Presigner API)";
    }

    @Override
    public CheckResult execute(S3ClientFactory clientFactory, S3CompatibilityConfig config, CheckContext context) {
        // The key is written by the upload check. Without it there is nothing to presign, so the
        // check reports a skip instead of a failure.
        String objectKey = context.get("testObjectKey", String.class);

        if (objectKey == null) {
            return skip("Skipped: no test object available (PutObject must run first)");
        }

        // The lambda receives the start time and hands it to pass and fail. The two trailing
        // strings give the impact and the remedy text for this check.
        return timed(start -> {
            List<String> results = new ArrayList<>();

            // Test 1: Basic presigned URL download
            GetObjectRequest getRequest = GetObjectRequest.builder()
                    .bucket(config.getBucketName()).key(objectKey).build();

            // The signature is valid for 60 seconds, so the download that follows must begin
            // within that window.
            GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                    .signatureDuration(Duration.ofSeconds(60)).getObjectRequest(getRequest).build();

            PresignedGetObjectRequest presignedRequest = clientFactory.getS3Presigner()
                    .presignGetObject(presignRequest);

            // The URL carries the signature in its query string, so the connection made from it
            // needs no credentials or SDK client.
            URL presignedUrl = presignedRequest.url();

            // Download via plain HTTP (simulating Alfresco DAU)
            int basicStatus = downloadAndGetStatus(presignedUrl);
            // Only this basic download decides pass or fail. Any status other than 200 fails the
            // check, and the override test never runs.
            if (basicStatus == 200) {
                results.add("basic=OK");
                log.info("Basic presigned URL succeeded (HTTP 200)");

                // Test 2: Presigned URL with response-content-disposition override
                String testFileName = "test-document.pdf";
                // URLEncoder turns spaces into '+', which is then rewritten as %20. For example,
                // 'my file.pdf' becomes 'my+file.pdf' and then 'my%20file.pdf'. The fixed name
                // here contains nothing to encode, so it is unchanged.
                String encodedFileName = URLEncoder.encode(testFileName, StandardCharsets.UTF_8)
                        .replaceAll("\\+", "%20");
                
                // Plain and extended filename parameters
                String contentDisposition = "attachment; filename=\"" + encodedFileName 
                        + "\"; filename*=UTF-8''" + encodedFileName;
                
                // The overrides become signed query parameters asking the service to send these
                // values as response headers in place of the object's stored ones.
                String contentType = "application/pdf";

                GetObjectRequest getRequestWithOverrides = GetObjectRequest.builder()
                        .bucket(config.getBucketName())
                        .key(objectKey)
                        .responseContentDisposition(contentDisposition)
                        .responseContentType(contentType)
                        .build();

                GetObjectPresignRequest presignRequestWithOverrides = GetObjectPresignRequest.builder()
                        .signatureDuration(Duration.ofSeconds(60))
                        .getObjectRequest(getRequestWithOverrides)
                        .build();

                PresignedGetObjectRequest presignedRequestWithOverrides = clientFactory.getS3Presigner()
                        .presignGetObject(presignRequestWithOverrides);

                URL presignedUrlWithOverrides = presignedRequestWithOverrides.url();

                // Download and verify headers
                HttpURLConnection conn = (HttpURLConnection) presignedUrlWithOverrides.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(10_000);

                // Both timeouts are 10 seconds. A connection failure throws from getResponseCode
                // and leaves the lambda.
                int overrideStatus = conn.getResponseCode();
                if (overrideStatus == 200) {
                    // Verify Content-Disposition header was returned
                    String returnedDisposition = conn.getHeaderField("Content-Disposition");
                    String returnedContentType = conn.getContentType();

                    // The header checks only add notes. A missing or unexpected header records
                    // 'not-returned' or 'not-overridden', but the result built here still passes.
                    StringBuilder overrideResult = new StringBuilder("responseOverrides=OK (HTTP 200)");
                    
                    // Check if Content-Disposition override was properly applied
                    if (returnedDisposition != null && returnedDisposition.contains("attachment")) {
                        overrideResult.append(", Content-Disposition=verified");
                        log.info("Content-Disposition override verified: {}", returnedDisposition);
                    } else {
                        overrideResult.append(", Content-Disposition=not-returned");
                        log.warn("Content-Disposition header not returned or doesn't contain 'attachment': {}", returnedDisposition);
                    }

                    // Verify Content-Type override
                    if (returnedContentType != null && returnedContentType.contains("application/pdf")) {
                        overrideResult.append(", Content-Type=verified");
                        log.info("Content-Type override verified: {}", returnedContentType);
                    } else {
                        overrideResult.append(", Content-Type=not-overridden");
                        log.warn("Content-Type not overridden as expected: {}", returnedContentType);
                    }

                    // The body is read to the end so the exchange completes. The bytes are not
                    // compared with the uploaded content.
                    try (InputStream is = conn.getInputStream()) {
                        is.readAllBytes(); // consume
                    }

                    results.add(overrideResult.toString());
                } else {
                    // A non-200 response to the override URL is noted with its status, for example
                    // 'responseOverrides=HTTP-403', yet the check still passes below.
                    results.add("responseOverrides=HTTP-" + overrideStatus);
                    log.warn("Presigned URL with response overrides returned HTTP {}", overrideStatus);
                }

                return pass(start, "Presigned URL tests passed: [" + String.join(", ", results) + "]");
            } else {
                return fail(start,
                        "Basic presigned URL returned HTTP " + basicStatus,
                        "Expected HTTP 200 but got " + basicStatus);
            }
        },
        "Direct Access URLs (DAU) will not work. Users will not be able to download content directly from S3 bypassing the Alfresco repository.",
        "Ensure your S3-compatible storage supports presigned URLs. If not needed, disable direct access URLs in alfresco-global.properties: s3.contentDirectUrl.enabled=false");
    }

    /**
     * Sends a GET with 10-second connect and read timeouts and returns the status code. The body
     * is read and discarded only on 200, and network errors propagate to the caller as exceptions.
     */
    private int downloadAndGetStatus(URL url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);

        int status = conn.getResponseCode();
        if (status == 200) {
            try (InputStream is = conn.getInputStream()) {
                // consume the stream
                is.readAllBytes();
            }
        }

        return status;
    }
}
