package org.alfresco.s3.compatibility.client;

import java.net.URI;

import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

/**
 * Factory that creates and manages all AWS SDK v2 S3 client instances.
 *
 * <p>Configures all clients with:
 * <ul>
 *   <li>Custom endpoint URI (for S3-compatible systems)
 *   <li>Static credentials (access key + secret key)
 *   <li>Path-style access as configured
 * </ul>
 *
 * <p>Implements {@link AutoCloseable} for clean shutdown of all client instances.
 */
public class S3ClientFactory implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(S3ClientFactory.class);

  /** 20MB minimum part size for multipart transfers */
  private static final long MIN_UPLOAD_PART_SIZE = 20 * 1024 * 1024;

  /**
   * All four clients below are built in the constructor and owned by this factory; callers get
   * shared instances and must not close them themselves.
   */
  private final S3Client s3Client;
  private final S3AsyncClient s3AsyncClient;
  private final S3Presigner s3Presigner;
  private final S3TransferManager s3TransferManager;

  /**
   * Creates all S3 client instances from the given configuration.
   *
   * @param config the S3 compatibility configuration
   */
  public S3ClientFactory(S3CompatibilityConfig config) {
    // One credentials provider is shared by every client, so all of them sign with the same key
    // pair.
    StaticCredentialsProvider credentialsProvider =
        StaticCredentialsProvider.create(
            AwsBasicCredentials.create(config.getAccessKey(), config.getSecretKey()));

    Region region = Region.of(config.getRegion());
    // A null or malformed endpoint throws here, before any client exists, so a failed constructor
    // leaves nothing to close.
    URI endpointUri = URI.create(config.getEndpoint());

    // Only endpoint, region and path style are logged; the access and secret keys are deliberately
    // left out of the log.
    LOG.info(
        "Creating S3 clients: endpoint={}, region={}, forcePathStyle={}",
        config.getEndpoint(),
        config.getRegion(),
        config.isForcePathStyle());

    // Sync S3 client
    this.s3Client =
        S3Client.builder()
            .endpointOverride(endpointUri)
            .credentialsProvider(credentialsProvider)
            .region(region)
            .forcePathStyle(config.isForcePathStyle())
            .build();

    // Async S3 client with multipart configuration
    this.s3AsyncClient =
        S3AsyncClient.builder()
            .endpointOverride(endpointUri)
            .credentialsProvider(credentialsProvider)
            .region(region)
            .forcePathStyle(config.isForcePathStyle())
            .multipartConfiguration(
                MultipartConfiguration.builder()
                    .minimumPartSizeInBytes(MIN_UPLOAD_PART_SIZE)
                    .build())
            .build();

    // S3 Presigner for generating presigned URLs
    S3Configuration.Builder presignerServiceConfig =
        S3Configuration.builder().pathStyleAccessEnabled(config.isForcePathStyle());

    // The presigner gets path style through the S3Configuration above rather than a builder flag.
    // Presigned URLs then use the same bucket addressing as the sync and async clients.
    this.s3Presigner =
        S3Presigner.builder()
            .endpointOverride(endpointUri)
            .credentialsProvider(credentialsProvider)
            .region(region)
            .serviceConfiguration(presignerServiceConfig.build())
            .build();

    // S3 Transfer Manager for multipart upload/download/copy
    this.s3TransferManager = S3TransferManager.builder().s3Client(s3AsyncClient).build();
  }

  /** @return the configured S3 sync client */
  public S3Client getS3Client() {
    return s3Client;
  }

  /** @return the configured S3 async client */
  public S3AsyncClient getS3AsyncClient() {
    return s3AsyncClient;
  }

  /** @return the configured S3 presigner */
  public S3Presigner getS3Presigner() {
    return s3Presigner;
  }

  /** @return the S3 Transfer Manager for multipart operations */
  public S3TransferManager getS3TransferManager() {
    return s3TransferManager;
  }

  /** Closes all client instances, logging any errors on close. */
  @Override
  public void close() {
    // The transfer manager is closed first because it was built on the async client. Each close
    // has its own try so that one failure still lets the remaining clients close.
    try {
      s3TransferManager.close();
    } catch (Exception e) {
      LOG.warn("Error closing S3TransferManager", e);
    }
    try {
      s3Client.close();
    } catch (Exception e) {
      LOG.warn("Error closing S3Client", e);
    }
    try {
      s3AsyncClient.close();
    } catch (Exception e) {
      LOG.warn("Error closing S3AsyncClient", e);
    }
    try {
      s3Presigner.close();
    } catch (Exception e) {
      LOG.warn("Error closing S3Presigner", e);
    }
  }
}
