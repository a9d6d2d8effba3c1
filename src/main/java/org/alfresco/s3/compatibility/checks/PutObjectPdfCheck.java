package org.alfresco.s3.compatibility.checks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a one-page PDF document and verifies the content read back.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT)
public class PutObjectPdfCheck extends AbstractFiletypeUploadCheck
{
    @Override
    public String getName()
    {
        return "PutObjectPdf";
    }

    @Override
    public String getDescription()
    {
        return "Upload a PDF document (.pdf) and verify content integrity (PutObject API)";
    }

    @Override
    protected String getContentType()
    {
        return "application/pdf";
    }

    @Override
    protected String getFileExtension()
    {
        return "pdf";
    }

    @Override
    protected String getContextKey()
    {
        return "testObjectKeyPdf";
    }

    /**
     * Builds a one-page PDF with one line of text. The cross-reference table holds the byte
     * offset of each object, so the offsets are taken while the objects are written.
     */
    @Override
    protected byte[] generateContent() throws Exception
    {
        String text = "BT /F1 18 Tf 72 720 Td (S3 compatibility verification test document) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] "
                        + "/Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"
        };

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }

        int xrefOffset = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
           .append("startxref\n").append(xrefOffset).append("\n%%EOF\n");
        // All ASCII, so each character is one byte and the offsets above are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
