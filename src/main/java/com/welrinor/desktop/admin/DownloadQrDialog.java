/*
 * Builds a modal, fixed-size window owned by the given stage that shows a title, a QR code
 * generated from the download URL, the URL as text, a hint and two buttons. The whole layout is
 * built once in the constructor, and show() only displays it. The dialog copies nothing itself:
 * the copy button runs whatever callback was set through setOnCopy, and the close button closes
 * the window.
 */
package com.welrinor.desktop.admin;

import com.welrinor.desktop.ui.QrCodeGenerator;
import com.welrinor.desktop.ui.StyleHelper;
import com.welrinor.desktop.util.ThemeManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DownloadQrDialog {

    private final Stage dialogStage;
    /**
     * Stays null until setOnCopy is called; while it is null the copy button does nothing.
     */
    private Runnable onCopy;

    /**
     * The stage is owned by the given window and modal, so other windows of the application ignore
     * input until it is closed.
     */
    public DownloadQrDialog(Stage owner, String title, String downloadUrl) {
        dialogStage = new Stage();
        dialogStage.initOwner(owner);
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setTitle(title);
        dialogStage.setResizable(false);

        buildUi(title, downloadUrl);
    }

    /** Set callback for the "复制链接" button. */
    public void setOnCopy(Runnable onCopy) { this.onCopy = onCopy; }

    public void show() { dialogStage.show(); }

    // ── UI ──

    private void buildUi(String title, String downloadUrl) {
        VBox root = new VBox(14);
        root.setPadding(new Insets(24, 28, 20, 28));
        root.setAlignment(Pos.TOP_CENTER);
        StyleHelper.addStyleClass(root, "dialog-root");
        root.setPrefWidth(360);

        // 标题
        Label titleLabel = new Label(title);
        StyleHelper.addStyleClass(titleLabel, "dialog-title");

        // 二维码
        Image qrImage = QrCodeGenerator.generate(downloadUrl, 280);
        ImageView qrView = new ImageView(qrImage);
        // The fit size equals the 280 passed to the generator, so the image is shown at its own
        // size rather than scaled.
        qrView.setFitWidth(280);
        qrView.setFitHeight(280);
        // Smoothing is off so the QR squares keep hard edges instead of being blurred by
        // filtering.
        qrView.setSmooth(false);

        // 下载链接
        Label urlLabel = new Label(downloadUrl);
        urlLabel.setWrapText(true);
        urlLabel.setAlignment(Pos.CENTER);
        // An unbounded max width lets the label stretch to the VBox width, so wrapped text is
        // centred across the dialog rather than within its own preferred width.
        urlLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(urlLabel, "text-secondary");

        // 提示
        Label hintLabel = new Label("用手机扫描二维码进入下载页，页面包含桌面端安装包与移动端 APK。");
        hintLabel.setWrapText(true);
        hintLabel.setAlignment(Pos.CENTER);
        hintLabel.setMaxWidth(Double.MAX_VALUE);
        StyleHelper.addStyleClass(hintLabel, "hint-text");

        // 按钮
        Button copyBtn = new Button("复制链接");
        copyBtn.getStyleClass().addAll("btn-primary", "btn-lg");
        // The field is read when the button is clicked, not when it is built, so a callback set
        // after construction still takes effect.
        copyBtn.setOnAction(e -> { if (onCopy != null) onCopy.run(); });

        Button closeBtn = new Button("关闭");
        closeBtn.setOnAction(e -> dialogStage.close());

        HBox buttonRow = new HBox(12, copyBtn, closeBtn);
        buttonRow.setAlignment(Pos.CENTER);

        root.getChildren().addAll(titleLabel, qrView, urlLabel, hintLabel, buttonRow);

        Scene scene = new Scene(root);
        // Stylesheets are fetched once, at build time, from ThemeManager.
        scene.getStylesheets().addAll(ThemeManager.buildStylesheetUrls());
        dialogStage.setScene(scene);
    }
}
