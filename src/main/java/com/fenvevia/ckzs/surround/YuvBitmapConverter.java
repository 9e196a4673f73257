package com.fenvevia.ckzs.surround;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;

/**
 * Converts NV12 (YUV420SP semi-planar, UV interleaved) and NV21 (VU interleaved)
 * frames to Android Bitmaps.
 */
public final class YuvBitmapConverter {

    public static final YuvBitmapConverter INSTANCE = new YuvBitmapConverter();

    private YuvBitmapConverter() {}

    /**
     * Convert NV12 frame to a Bitmap.
     * NV12 layout: Y plane (width*height) followed by interleaved UV plane.
     * YuvImage expects NV21 (VU interleaved), so we swap UV bytes.
     */
    public Bitmap nv12ToBitmap(byte[] nv12, int width, int height) {
        Intrinsics.checkNotNullParameter(nv12, "nv12");
        try {
            // Any failure, such as a buffer shorter than width*height, gives null instead of an
            // exception.
            byte[] nv21 = nv12ToNv21(nv12, width, height);
            return nv21ToBitmap(nv21, width, height);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convert NV12 (UV interleaved) to NV21 (VU interleaved) by swapping each UV pair.
     */
    public byte[] nv12ToNv21(byte[] nv12, int width, int height) {
        Intrinsics.checkNotNullParameter(nv12, "nv12");
        // The output keeps the input length, and an odd trailing byte stays 0. For a 4x2 frame, Y
        // is bytes 0-7 and chroma bytes 8-11 go from U0 V0 U1 V1 to V0 U0 V1 U1.
        byte[] nv21 = new byte[nv12.length];
        int ySize = width * height;

        // Copy Y plane as-is
        System.arraycopy(nv12, 0, nv21, 0, ySize);

        // Swap UV pairs: NV12 = U,V,U,V -> NV21 = V,U,V,U
        for (int i = ySize; i + 1 < nv12.length; i += 2) {
            nv21[i] = nv12[i + 1];   // V first (was at i+1)
            nv21[i + 1] = nv12[i];   // U second (was at i)
        }
        return nv21;
    }

    /**
     * Render NV21 data into an existing Bitmap (reuses memory).
     * The NV21 frame must have the bitmap's dimensions.
     */
    public boolean nv21RenderTo(byte[] nv21, Bitmap target) {
        Intrinsics.checkNotNullParameter(nv21, "nv21");
        Intrinsics.checkNotNullParameter(target, "target");
        try {
            int w = target.getWidth();
            int h = target.getHeight();
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality 90 JPEG round trip is lossy, so the target gets an approximation of the
            // frame.
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), 90, out);
            byte[] jpegBytes = out.toByteArray();
            Bitmap decoded = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            if (decoded == null) return false;
            // Canvas needs a mutable target; an immutable one throws and the method returns false.
            Canvas canvas = new Canvas(target);
            canvas.drawBitmap(decoded, 0, 0, null);
            // Only the temporary decode is recycled; the target stays with the caller.
            decoded.recycle();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Convert NV21 frame to a Bitmap using YuvImage JPEG path.
     */
    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        Intrinsics.checkNotNullParameter(nv21, "nv21");
        try {
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);
            byte[] jpegBytes = out.toByteArray();
            // May be null when decoding fails, as well as on the exceptions caught below.
            return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
