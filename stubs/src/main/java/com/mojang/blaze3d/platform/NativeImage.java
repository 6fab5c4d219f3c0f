// Stand-in for Blaze3D's NativeImage (an RGBA image in memory; kept in a Java BufferedImage here).
package com.mojang.blaze3d.platform;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** Decodes a PNG (or any format ImageIO reads). */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Bad image data");
        BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(decoded, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() { return image().getWidth(); }
    public int getHeight() { return image().getHeight(); }

    /** Scales the area (x, y, width, height) of this image to fill {@code target}. */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage target) {
        var graphics = target.image().createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image(), 0, 0, target.getWidth(), target.getHeight(), x, y, x + width, y + height, null);
        graphics.dispose();
    }

    private BufferedImage image() {
        if (image == null) throw new IllegalStateException("Image is not allocated.");
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}
