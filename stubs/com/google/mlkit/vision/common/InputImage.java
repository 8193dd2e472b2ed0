/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which no registry reachable
 * here serves. It keeps the picture as a grey image turned upright, which TextRecognizer hands to
 * Tesseract.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class InputImage {

    private final int width;
    private final int height;
    private final byte[] grey;

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < grey.length; i++) {
            int c = argb[i];
            grey[i] = (byte) ((299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000);
        }
        return new InputImage(w, h, grey, rotationDegrees);
    }

    /** A camera frame in YUV_420_888, whose first plane is the grey (luminance) image. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int w = image.getWidth(), h = image.getHeight();
        byte[] grey = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                grey[row * w + col] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        return new InputImage(w, h, grey, rotationDegrees);
    }

    private InputImage(int w, int h, byte[] grey, int rotationDegrees) {
        // Turns the image clockwise a quarter at a time until it stands upright.
        for (int turns = (rotationDegrees / 90) & 3; turns > 0; turns--) {
            byte[] turned = new byte[grey.length];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    turned[col * h + (h - 1 - row)] = grey[row * w + col];
                }
            }
            grey = turned;
            int t = w; w = h; h = t;
        }
        this.width = w;
        this.height = h;
        this.grey = grey;
    }

    /** The image as a binary PGM file, a format that Tesseract reads. */
    public byte[] toPgm() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(grey.length + 32);
        out.writeBytes(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(grey);
        return out.toByteArray();
    }
}
