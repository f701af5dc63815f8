/*
 * Stand-in for the maker's library de.bramezo.util.rcp, which is not to be had: written from
 * its callers in JScan, with only the members they call.
 */
package de.bramezo.util.rcp;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

/**
 * Scales and turns images.
 */
public class ImageUtilities
{
    /**
     * Scales the image to fit into maxWidth x maxHeight, keeping its aspect. interpolation is one
     * of AffineTransformOp.TYPE_NEAREST_NEIGHBOR, TYPE_BILINEAR or TYPE_BICUBIC.
     */
    public static BufferedImage scaleImage(BufferedImage image, int maxWidth, int maxHeight, int interpolation)
    {
        double scale = Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight());
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ret.createGraphics();
        Object hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        if(interpolation == AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
            hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        else if(interpolation == AffineTransformOp.TYPE_BILINEAR)
            hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return ret;
    }

    /**
     * Turns the image clockwise by 90, 180 or 270 degrees.
     */
    public static BufferedImage rotateImage(BufferedImage image, int degrees)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean quarter = degrees == 90 || degrees == 270;
        int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType();
        BufferedImage ret = new BufferedImage(quarter ? h : w, quarter ? w : h, type);
        Graphics2D g = ret.createGraphics();
        g.translate(ret.getWidth() / 2.0, ret.getHeight() / 2.0);
        g.rotate(Math.toRadians(degrees));
        g.translate(-w / 2.0, -h / 2.0);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return ret;
    }
}
