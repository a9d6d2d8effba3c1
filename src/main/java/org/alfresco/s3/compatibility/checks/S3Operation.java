package org.alfresco.s3.compatibility.checks;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a type, such as a compatibility check, that directly calls one or more
 * S3 operations.
 *
 * <p>An annotation value array is used so that a type that invokes more than one S3
 * API call is properly represented.
 *
 * <pre>{@code
 * @S3Operation(S3ApiOperation.PUT_OBJECT)
 * public class PutObjectCheck extends AbstractS3Check { ... }
 *
 * @S3Operation({ S3ApiOperation.PUT_OBJECT, S3ApiOperation.GET_OBJECT_TAGGING })
 * public class PutObjectWithTaggingCheck extends AbstractS3Check { ... }
 * }</pre>
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface S3Operation
{
    /**
     * Has no default, so every use must name its operations explicitly. RUNTIME retention makes it
     * readable through reflection.
     */
    S3ApiOperation[] value();
}
