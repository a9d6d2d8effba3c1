package org.alfresco.s3.compatibility;

import java.util.List;
import java.util.concurrent.Callable;

import org.alfresco.s3.compatibility.checks.CheckResult;
import org.alfresco.s3.compatibility.client.S3ClientFactory;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;
import org.alfresco.s3.compatibility.report.ReportGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Entry point for the S3 compatibility verification tool.
 * <p>
 * Executes all S3 API checks against the configured endpoint, prints a
 * summary report to the console, and optionally writes a JSON report.
 * <p>
 * Exit codes:
 * <ul>
 *   <li>0 – all checks passed</li>
 *   <li>1 – one or more checks failed</li>
 *   <li>2 – fatal error (configuration or S3 connection failure)</li>
 * </ul>
 */
@CommandLine.Command(name = "s3-compat-verify",
         mixinStandardHelpOptions = true,
         version = "1.0.0",
         description = "Verifies S3 API compatibility of S3-compatible storage systems "
                     + "against all S3 operations used by the Alfresco S3 Connector.")
public class Main implements Callable<Integer>
{
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    @CommandLine.Mixin
    private S3CompatibilityConfig config;

    public static void main(String[] args)
    {
        // Handle --list-checks before picocli parses the arguments
        boolean listChecks = false;
        // Only an exact "--list-checks" token matches. The listing is printed and the JVM exits
        // with 0 before picocli parses anything, so it works even when other arguments would fail
        // parsing.
        for (String arg : args)
        {
            if ("--list-checks".equals(arg))
            {
                listChecks = true;
                break;
            }
        }

        if (listChecks)
        {
            new VerificationRunner().printAvailableChecks();
            System.exit(0);
        }

        int exitCode = new CommandLine(new Main())
                .setUsageHelpAutoWidth(true)
                .execute(args);
        System.exit(exitCode);
    }

    @Override
    public Integer call()
    {
        // Reached only when the exact-token scan in main missed the flag, for example when this
        // command is executed through another CommandLine instance.
        if (config.isListChecks())
        {
            new VerificationRunner().printAvailableChecks();
            return 0;
        }

        LOG.info("Alfresco S3 Compatibility Verification Tool v1.0.0");
        LOG.info("Endpoint: {}", config.getEndpoint());

        ReportGenerator reportGenerator = new ReportGenerator();
        List<CheckResult> results;

        // Any exception here, including one thrown while closing the client factory after the
        // checks finished, discards the results and yields exit code 2.
        try (S3ClientFactory clientFactory = new S3ClientFactory(config))
        {
            VerificationRunner runner = new VerificationRunner();
            results = runner.runAll(clientFactory, config);
        }
        catch (Exception e)
        {
            LOG.error("Fatal error during verification", e);
            System.err.println("Fatal error: " + e.getMessage());
            return 2;
        }

        // Print console report
        reportGenerator.printConsoleReport(results, config);

        // Write JSON report if requested
        if (config.getOutputFile() != null && !config.getOutputFile().isBlank())
        {
            // A failed JSON write is only a warning; the exit code still comes from the check
            // results.
            try
            {
                reportGenerator.writeJsonReport(results, config, config.getOutputFile());
            }
            catch (Exception e)
            {
                LOG.error("Failed to write JSON report", e);
                System.err.println("Warning: Failed to write JSON report: " + e.getMessage());
            }
        }

        // Return exit code based on results
        long failures = results.stream().filter(r -> r.status() == CheckResult.Status.FAIL).count();
        // Only FAIL counts, so a run in which every check was skipped still exits with 0.
        return failures > 0 ? 1 : 0;
    }
}
