package com.norravio.fydlox.ui;

import java.util.Objects;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Unified icon loading for PNG and SVG resources.
 * SVG files are rendered through {@link SvgImageLoader}.
 */
public final class IconLoader {

    private IconLoader() {
    }

    /**
     * Loads an image from classpath, supporting both PNG and SVG files.
     *
     * @param resourcePath classpath resource path
     * @param width        desired width in logical pixels
     * @param height       desired height in logical pixels
     * @return the loaded Image, or null if an SVG cannot be rendered
     */
    public static Image loadImage(String resourcePath, double width, double height) {
        // The extension check ignores case. A failed SVG returns null, while a missing non-SVG
        // resource throws NullPointerException below.
        if (resourcePath.toLowerCase().endsWith(".svg")) {
            return SvgImageLoader.load(resourcePath, width, height);
        }
        // A path without a leading slash resolves relative to this class's package. The two true
        // flags keep the aspect ratio and smooth the scaling.
        return new Image(Objects.requireNonNull(IconLoader.class.getResourceAsStream(resourcePath)),
                width, height, true, true);
    }

    /**
     * Creates a pre-configured ImageView with the loaded icon.
     *
     * @param resourcePath classpath resource path (PNG or SVG)
     * @param width        desired width in logical pixels
     * @param height       desired height in logical pixels
     * @return an ImageView with the icon loaded, or an empty ImageView if an SVG cannot be rendered
     */
    public static ImageView createImageView(String resourcePath, double width, double height) {
        // The fit size is set to the logical size so an SVG rasterized at physical pixels displays
        // at the requested size. A null image gives an empty view.
        Image image = loadImage(resourcePath, width, height);
        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
        return imageView;
    }
}
