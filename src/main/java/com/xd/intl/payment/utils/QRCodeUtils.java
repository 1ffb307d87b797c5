/*
 * Renders a text payload as a QR image for display. ZXing's QRCodeWriter encodes the content into
 * a BitMatrix at the requested size, and each matrix cell is then copied into an ARGB pixel array
 * that fills a new Bitmap. Encoder failures are logged and come back as null instead of being
 * thrown.
 */
package com.xd.intl.payment.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.xd.intl.common.utils.XDLogger;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeUtils {

    /**
     * The QR code of the CN pay content as a black-on-white bitmap of the given size, or null for
     * empty content or a size or content the encoder rejects.
     */
    public static Bitmap generateQRCode4CNPay(String content, int width, int height) {
        // Rejecting non-positive sizes here means width * height and Bitmap.createBitmap never see
        // a zero or negative dimension.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level M lets a code stay readable with roughly 15% of it damaged.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        // A one-module quiet zone leaves more of the requested size for the code itself than the
        // QR default of four modules.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // The matrix comes back at least width by height, so every get(x, y) in the loop below
            // is in range.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row, the order setPixels reads with stride width.
                    // For example, in a 200-wide image, (3, 2) is index 2 * 200 + 3 = 403.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            XDLogger.e("generate QR code failed: " + e.getMessage());
            return null;
        }
    }
}
