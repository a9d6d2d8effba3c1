package org.alfresco.s3.compatibility.checks;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Uploads a JPEG image and verifies the content read back.
 */
@S3Operation(S3ApiOperation.PUT_OBJECT)
public class PutObjectJpegCheck extends AbstractFiletypeUploadCheck
{
    @Override
    public String getName()
    {
        return "PutObjectJpeg";
    }

    @Override
    public String getDescription()
    {
        return "Upload a JPEG image (.jpg) and verify content integrity (PutObject API)";
    }

    @Override
    protected String getContentType()
    {
        return "image/jpeg";
    }

    @Override
    protected String getFileExtension()
    {
        return "jpg";
    }

    @Override
    protected String getContextKey()
    {
        return "testObjectKeyJpeg";
    }

    /**
     * Draws a small two-colour image and encodes it with the JDK's JPEG writer.
     */
    @Override
    protected byte[] generateContent() throws Exception
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.BLUE);
        graphics.fillOval(16, 16, 32, 32);
        graphics.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }
}
