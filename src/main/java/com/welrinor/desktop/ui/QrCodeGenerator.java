package com.welrinor.desktop.ui;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

/**
 * 二维码图片（下载页、支付、邀请链接）。
 */
public final class QrCodeGenerator {

    private QrCodeGenerator() {
    }

    /**
     * Square image of sizePx pixels, black modules on white with a one-module quiet zone. Text
     * that cannot be encoded gives a blank white image rather than null, since callers put the
     * result straight into an ImageView.
     */
    public static Image generate(String text, int sizePx) {
        WritableImage image = new WritableImage(sizePx, sizePx);
        PixelWriter writer = image.getPixelWriter();
        BitMatrix matrix = null;
        try {
            matrix = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, sizePx, sizePx,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        } catch (WriterException | IllegalArgumentException e) {
            System.err.println("[QrCodeGenerator] 生成二维码失败: " + e.getMessage());
        }
        for (int y = 0; y < sizePx; y++) {
            for (int x = 0; x < sizePx; x++) {
                boolean dark = matrix != null && x < matrix.getWidth() && y < matrix.getHeight() && matrix.get(x, y);
                writer.setArgb(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return image;
    }
}
