package org.alfresco.s3.compatibility.checks;

/**
 * Catalogue of S3 operations probed by compatibility checks, mapped to the AWS SDK
 * Java calls used for each operation.
 *
 * <p>The {@code sdkCall} string is a rough equivalent of the SDK call made.
 */
public enum S3ApiOperation
{
    // ------------------------------------------------------------------ Bucket

    HEAD_BUCKET("S3Client.headBucket", "HeadBucketRequest", "s3.headBucket(HeadBucketRequest)"),

    /**
     * The third string is descriptive only; receiver names such as "s3" and "s3client" vary
     * between entries and nothing here parses them.
     */
    CREATE_BUCKET("S3Client.createBucket", "CreateBucketRequest", "s3client.createBucket(CreateBucketRequest)"),

    // ------------------------------------------------------------------ Core object CRUD

    PUT_OBJECT("S3TransferManager.upload", "PutObjectRequest", "transferManager.upload(UploadRequest)"),

    GET_OBJECT("S3Client.getObject", "GetObjectRequest", "s3client.getObject(GetObjectRequest)"),

    HEAD_OBJECT("S3Client.headObject", "HeadObjectRequest", "s3client.headObject(HeadObjectRequest)"),

    COPY_OBJECT("S3Client.copyObject", "CopyObjectRequest", "s3client.copyObject(CopyObjectRequest)"),

    DELETE_OBJECT("S3Client.deleteObject", "DeleteObjectRequest", "s3client.deleteObject(DeleteObjectRequest)"),

    // ------------------------------------------------------------------ Tagging

    PUT_OBJECT_TAGGING("S3Client.putObjectTagging", "PutObjectTaggingRequest", "s3client.putObjectTagging(PutObjectTaggingRequest)"),

    GET_OBJECT_TAGGING("S3Client.getObjectTagging", "GetObjectTaggingRequest", "s3client.getObjectTagging(GetObjectTaggingRequest)"),

    // ------------------------------------------------------------------ Lifecycle

    PUT_BUCKET_LIFECYCLE_CONFIGURATION("S3Client.putBucketLifecycleConfiguration", "PutBucketLifecycleConfigurationRequest", "s3.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest)"),

    GET_BUCKET_LIFECYCLE_CONFIGURATION("S3Client.getBucketLifecycleConfiguration", "GetBucketLifecycleConfigurationRequest", "s3.getBucketLifecycleConfiguration(GetBucketLifecycleConfigurationRequest)"),

    // ------------------------------------------------------------------ Versioning / object lock

    GET_OBJECT_LOCK_CONFIGURATION("S3Client.getObjectLockConfiguration", "GetObjectLockConfigurationRequest", "s3client.getObjectLockConfiguration(GetObjectLockConfigurationRequest)"),

    LIST_OBJECT_VERSIONS("S3Client.listObjectVersionsPaginator", "ListObjectVersionsRequest", "s3Client.listObjectVersionsPaginator(ListObjectVersionsRequest)"),

    PUT_OBJECT_LEGAL_HOLD("S3Client.putObjectLegalHold", "PutObjectLegalHoldRequest", "s3Client.putObjectLegalHold(PutObjectLegalHoldRequest)"),

    // ------------------------------------------------------------------ Archive / restore

    RESTORE_OBJECT("S3Client.restoreObject", "RestoreObjectRequest", "s3client.restoreObject(RestoreObjectRequest)"),

    // ------------------------------------------------------------------ Presigned URLs

    PRESIGN_GET_OBJECT("S3Presigner.presignGetObject", "GetObjectPresignRequest", "presigner.presignGetObject(GetObjectPresignRequest)");

    /**
     * Each constant's three strings are fixed at declaration and returned unchanged by the
     * getters.
     */
    private final String apiName;
    private final String sdkRequestClass;
    private final String sdkCall;

    /**
     * Values are stored as given, without checks; the declaration order of the constants supplies
     * them.
     */
    S3ApiOperation(String apiName, String sdkRequestClass, String sdkCall)
    {
        this.apiName = apiName;
        this.sdkRequestClass = sdkRequestClass;
        this.sdkCall = sdkCall;
    }

    /** SDK client and method name, e.g. {@code "S3Client.headBucket"}. */
    public String getApiName()
    {
        return apiName;
    }

    /** The SDK request class name used for the operation. */
    public String getSdkRequestClass()
    {
        return sdkRequestClass;
    }


    /** Rough Java call, e.g. {@code "s3client.getObject(GetObjectRequest)"}. */
    public String getSdkCall()
    {
        return sdkCall;
    }

    /** @deprecated use {@link #getSdkCall()}. */
    @Deprecated
    public String getConnectorMethod()
    {
        // Returns exactly the getSdkCall() value, so the old and new names never disagree.
        return sdkCall;
    }
}
