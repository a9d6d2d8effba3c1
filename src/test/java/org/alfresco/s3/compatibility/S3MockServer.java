package org.alfresco.s3.compatibility;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;

import picocli.CommandLine;

/**
 * Starts the S3Mock server jar that the build copies into target/ as its own process, once for
 * the whole test run, on a free port, and stops it when the test JVM exits.
 */
final class S3MockServer
{
    /** S3Mock matches the part after "key/", so --kms-key-id my-key is a valid key. */
    static final String KMS_KEY_ID = "my-key";

    private static String endpoint;

    private S3MockServer()
    {
    }

    static synchronized String endpoint() throws Exception
    {
        if (endpoint == null)
        {
            int port;
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            ProcessBuilder builder = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-jar", System.getProperty("s3mock.jar"),
                    "--com.adobe.testing.s3mock.httpPort=" + port, "--server.port=0")
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/s3mock.log"));
            builder.environment().put("COM_ADOBE_TESTING_S3MOCK_STORE_VALID_KMS_KEYS",
                    "arn:aws:kms:us-east-1:1234567890:key/" + KMS_KEY_ID);
            Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));

            String url = "http://localhost:" + port;
            long deadline = System.currentTimeMillis() + 120_000;
            while (true)
            {
                try
                {
                    ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
                    break;
                }
                catch (IOException e)
                {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline)
                    {
                        throw new IllegalStateException("S3Mock did not start, see target/s3mock.log", e);
                    }
                    Thread.sleep(500);
                }
            }
            endpoint = url;
        }
        return endpoint;
    }

    /** A bucket name that no other test uses. */
    static String newBucket()
    {
        return "test-" + UUID.randomUUID();
    }

    /** The command-line arguments for the S3Mock endpoint and the bucket, then extraArgs. */
    static String[] args(String bucket, String... extraArgs) throws Exception
    {
        List<String> args = new ArrayList<>(List.of("-e", endpoint(), "-a", "any", "-s", "any", "-b", bucket));
        args.addAll(List.of(extraArgs));
        return args.toArray(new String[0]);
    }

    /** The configuration that the command line gives for these arguments. */
    static S3CompatibilityConfig config(String bucket, String... extraArgs) throws Exception
    {
        S3CompatibilityConfig config = new S3CompatibilityConfig();
        new CommandLine(config).parseArgs(args(bucket, extraArgs));
        return config;
    }
}
