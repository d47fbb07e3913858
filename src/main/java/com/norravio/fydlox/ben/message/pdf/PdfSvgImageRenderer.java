package com.norravio.fydlox.ben.message.pdf;

import com.norravio.fydlox.common.utilities.SvgRasterizer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Loads SVG icon resources and rasterises them to {@link PDImageXObject} for embedding in PDF pages.
 */
public final class PdfSvgImageRenderer {

    private static final Logger LOGGER = LogManager.getLogger(PdfSvgImageRenderer.class);
    /**
     * Supersampling factor applied to the SVG icons rasterised for PDF embedding.
     */
    private static final float SUPERSAMPLE_FACTOR = 4f;

    private PdfSvgImageRenderer() {
    }

    /**
     * Loads an SVG resource and converts it to a PDImageXObject.
     *
     * @param document          the PDF document
     * @param resourcePath      path of the SVG resource
     * @param targetPixelHeight the nominal pixel height the icon will be scaled to in the document
     * @return PDImageXObject or null if the resource is missing or rasterization fails
     */
    public static PDImageXObject loadIcon(PDDocument document, String resourcePath, float targetPixelHeight) throws IOException {
        try {
            // Rendering at four times the target height, e.g. 16 to 64 px, keeps the icon sharp
            // when the PDF scales it down; callers must size the image by targetPixelHeight, not
            // the bitmap size.
            BufferedImage image = SvgRasterizer.rasterize(resourcePath, null, targetPixelHeight * SUPERSAMPLE_FACTOR);
            // A null image means the resource was not found; returning null lets the page render
            // without the icon instead of failing.
            if (image == null) {
                LOGGER.warn("SVG resource not found: {}", resourcePath);
                return null;
            }

            // Lossless encoding keeps the icon's transparency and hard edges.
            return LosslessFactory.createFromImage(document, image);

        } catch (TranscoderException e) {
            LOGGER.warn("Failed to rasterize SVG icon: {}", resourcePath, e);
            return null;
        }
    }
}
