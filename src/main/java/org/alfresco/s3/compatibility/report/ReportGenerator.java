/*
 * Turns a list of CheckResult values into two outputs: a coloured console table with a summary and
 * verdict, and an indented JSON file. Each method counts the PASS, FAIL and SKIP results itself
 * and stamps the current time, so calling both gives two separate timestamps. Neither method keeps
 * state between calls or changes the list.
 */
package org.alfresco.s3.compatibility.report;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.s3.compatibility.checks.CheckResult;
import org.alfresco.s3.compatibility.config.S3CompatibilityConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates compatibility reports in console (colored) and JSON formats.
 */
public class ReportGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(ReportGenerator.class);

    // ANSI color codes
    private static final String ANSI_RESET = "\u001B[0m";
    private static final String ANSI_GREEN = "\u001B[32m";
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_YELLOW = "\u001B[33m";
    private static final String ANSI_BOLD = "\u001B[1m";
    private static final String ANSI_CYAN = "\u001B[36m";

    /**
     * Prints a formatted compatibility report to the console with color coding.
     *
     * @param results the list of check results
     * @param config  the configuration used for the run
     */
    public void printConsoleReport(List<CheckResult> results, S3CompatibilityConfig config) {
        // Makes three separate passes over the list; a null list throws NullPointerException here.
        long passed = results.stream().filter(r -> r.status() == CheckResult.Status.PASS).count();
        long failed = results.stream().filter(r -> r.status() == CheckResult.Status.FAIL).count();
        long skipped = results.stream().filter(r -> r.status() == CheckResult.Status.SKIP).count();

        System.out.println();
        System.out.println(ANSI_BOLD + ANSI_CYAN + "+" + "-".repeat(61) + "+" + ANSI_RESET);
        System.out.println(ANSI_BOLD + ANSI_CYAN + "|       S3 Compatibility Verification Report                  |" + ANSI_RESET);
        System.out.println(ANSI_BOLD + ANSI_CYAN + "+" + "-".repeat(61) + "+" + ANSI_RESET);
        // The header line gives the endpoint, bucket, region and Instant.now() in ISO-8601 form.
        System.out.printf("  %s | %s | %s | %s%n",
                config.getEndpoint(), config.getBucketName(), config.getRegion(), Instant.now());
        System.out.println();

        String headerFmt = "  %-36s  %-6s%n";
        System.out.printf(ANSI_BOLD + headerFmt + ANSI_RESET, "CHECK", "STATUS");
        System.out.println("  " + "-".repeat(36) + "  " + "-".repeat(6));

        for (CheckResult result : results) {
            // The switch expression has no default arm, so adding a Status constant needs a new
            // case here before the code compiles.
            String statusColor = switch (result.status()) {
                case PASS -> ANSI_GREEN;
                case FAIL -> ANSI_RED;
                case SKIP -> ANSI_YELLOW;
            };

            // The colour codes sit outside the %-6s field, so the padding counts only the status
            // name. Names longer than 36 characters are not cut and push the status column to the
            // right.
            System.out.printf("  %-36s  %s%-6s%s%n",
                    result.name(),
                    statusColor,
                    result.status().name(),
                    ANSI_RESET);
        }

        System.out.println();
        System.out.printf("  %s%d passed%s | %s%d failed%s | %s%d skipped%s | %d total%n",
                ANSI_GREEN, passed, ANSI_RESET,
                ANSI_RED, failed, ANSI_RESET,
                ANSI_YELLOW, skipped, ANSI_RESET,
                results.size());

        // Print connector impact for failed checks
        List<CheckResult> failedChecks = results.stream()
                .filter(r -> r.status() == CheckResult.Status.FAIL)
                .toList();

        if (!failedChecks.isEmpty()) {
            System.out.println();
            System.out.println(ANSI_BOLD + ANSI_RED + "  Failed Checks:" + ANSI_RESET);
            System.out.println("  " + "-".repeat(50));
            for (CheckResult r : failedChecks) {
                System.out.printf("  %s%s%s — %s%n", ANSI_RED, r.name(), ANSI_RESET, r.message());
                // The Impact and Action lines print only when those fields are non-null; an empty
                // string still prints the label.
                if (r.connectorImpact() != null) {
                    System.out.printf("    %sImpact:%s %s%n", ANSI_BOLD, ANSI_RESET, r.connectorImpact());
                }
                if (r.remediation() != null) {
                    System.out.printf("    %sAction:%s %s%n", ANSI_BOLD, ANSI_RESET, r.remediation());
                }
            }
        }

        System.out.println();

        // Overall verdict
        if (failed == 0 && skipped == 0) {
            System.out.println(ANSI_GREEN + ANSI_BOLD + "  [OK] All checks passed -- S3 compatible." + ANSI_RESET);
        } else if (failed == 0 && skipped > 0) {
            System.out.println(ANSI_YELLOW + ANSI_BOLD + "  [WARNING] " + skipped + " check(s) skipped -- review details above." + ANSI_RESET);
        } else {
            System.out.println(ANSI_RED + ANSI_BOLD + "  [FAIL] " + failed + " check(s) failed -- review issues above." + ANSI_RESET);
        }

        System.out.println();
    }

    /**
     * Writes a JSON compatibility report to the specified file.
     *
     * @param results    the list of check results
     * @param config     the configuration used for the run
     * @param outputPath the file path to write the JSON report to
     * @throws IOException if the report cannot be written
     */
    public void writeJsonReport(List<CheckResult> results, S3CompatibilityConfig config, String outputPath) throws IOException {
        long passed = results.stream().filter(r -> r.status() == CheckResult.Status.PASS).count();
        long failed = results.stream().filter(r -> r.status() == CheckResult.Status.FAIL).count();
        long skipped = results.stream().filter(r -> r.status() == CheckResult.Status.SKIP).count();

        // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are put
        // here.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("tool", "Alfresco S3 Compatibility Verification Tool");
        report.put("version", "1.0.0");
        report.put("timestamp", Instant.now().toString());
        report.put("endpoint", config.getEndpoint());
        report.put("bucket", config.getBucketName());
        report.put("region", config.getRegion());
        report.put("forcePathStyle", config.isForcePathStyle());

        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("total", results.size());
        summary.put("passed", passed);
        summary.put("failed", failed);
        summary.put("skipped", skipped);
        // This flag depends only on failures, so a run with skipped checks is reported compatible
        // here even though the console shows a warning.
        summary.put("compatible", failed == 0);
        report.put("summary", summary);

        // The CheckResult objects go to Jackson unchanged, so the JSON shape of each result comes
        // from how Jackson serializes that type.
        report.put("results", results);

        ObjectMapper mapper = new ObjectMapper();
        // JavaTimeModule lets Jackson write any java.time values inside the results; the top-level
        // timestamp is already a string.
        mapper.registerModule(new JavaTimeModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        File file = new File(outputPath);
        // Creates or overwrites the file. A missing parent directory or an unwritable path
        // surfaces as the declared IOException, before either success message is printed.
        mapper.writeValue(file, report);
        LOG.info("JSON report written to: {}", file.getAbsolutePath());
        System.out.println("  JSON report written to: " + file.getAbsolutePath());
    }
}
