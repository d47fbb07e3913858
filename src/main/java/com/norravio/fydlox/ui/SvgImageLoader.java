package com.norravio.fydlox.ui;

import com.norravio.fydlox.common.utilities.SvgRasterizer;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.stage.Screen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders SVG resources to JavaFX Images at the correct physical pixel size
 * using the {@link SvgRasterizer}.
 */
public final class SvgImageLoader {

    private static final Logger LOGGER = LogManager.getLogger(SvgImageLoader.class);

    private SvgImageLoader() {
    }

    /**
     * Renders an SVG resource from the classpath to a JavaFX Image.
     *
     * @param resourcePath classpath resource path
     * @param width        desired width in logical pixels
     * @param height       desired height in logical pixels
     * @return the rendered Image, or null if loading fails
     */
    public static Image load(String resourcePath, double width, double height) {
        // Only the primary screen's scale is used, and results are rounded up. Width 16 at 1.5
        // gives 24 pixels; width 15 at 1.25 gives 18.75, which becomes 19.
        double scale = Screen.getPrimary().getOutputScaleX();
        float physicalWidth = (float) Math.ceil(width * scale);
        float physicalHeight = (float) Math.ceil(height * scale);

        try {
            BufferedImage rasterized = SvgRasterizer.rasterize(resourcePath, physicalWidth, physicalHeight);
            // The rasterizer's null result is reported as a missing resource rather than a render
            // error.
            if (rasterized == null) {
                LOGGER.error("SVG resource not found: {}", resourcePath);
                return null;
            }
            return SwingFXUtils.toFXImage(rasterized, null);
        } catch (Exception e) {
            LOGGER.error("Failed to load SVG: {}", resourcePath, e);
            return null;
        }
    }
}
