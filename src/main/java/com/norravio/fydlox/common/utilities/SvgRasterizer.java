package com.norravio.fydlox.common.utilities;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Rasterizes SVG resources to {@link BufferedImage} using Apache Batik.
 */
public final class SvgRasterizer {

  private SvgRasterizer() {
  }

  /**
   * Rasterizes an SVG resource to a BufferedImage.
   *
   * @param resourcePath classpath path to the .svg file
   * @param pixelWidth   desired width in pixels, null to use SVG intrinsic size
   * @param pixelHeight  desired height in pixels, null to use SVG intrinsic size
   * @return rasterized image, or null if the resource is not found
   */
  public static BufferedImage rasterize(String resourcePath, Float pixelWidth, Float pixelHeight)
      throws IOException, TranscoderException {
    try (InputStream svgStream = SvgRasterizer.class.getResourceAsStream(resourcePath)) {
      if (svgStream == null) {
        return null;
      }

      BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
      if (pixelWidth != null) {
        transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, pixelWidth);
      }
      if (pixelHeight != null) {
        transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, pixelHeight);
      }

      // Passing null output works because writeImage only keeps the image and never uses the
      // output.
      transcoder.transcode(new TranscoderInput(svgStream), null);
      return transcoder.getImage();
    }
  }

  /**
   * Keeps the rendered image in memory instead of encoding it to a file format.
   */
  private static class BufferedImageTranscoder extends ImageTranscoder {

    private BufferedImage image;

    @Override
    public BufferedImage createImage(int width, int height) {
      // ARGB keeps the SVG's transparency.
      return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void writeImage(BufferedImage img, TranscoderOutput output) {
      this.image = img;
    }

    BufferedImage getImage() {
      return image;
    }
  }
}
