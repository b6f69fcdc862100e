// Replacement for com.github.plushaze.traynotification.notification.TrayNotification: a small
// undecorated window at the bottom right of the screen with a title, a message and an image.
// Build and show it on the JavaFX thread.
package com.github.plushaze.traynotification.notification;

import com.github.plushaze.traynotification.animations.Animations;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public final class TrayNotification {

    private static final double WIDTH = 360;
    private static final double HEIGHT = 90;
    private static final double MARGIN = 12;

    private String title = "";
    private String message = "";
    private Image image;
    private Paint rectangleFill = Color.LIGHTGRAY;
    private Notification notification = Notifications.INFORMATION;
    private Animations animation;
    private int count;

    private Window window;
    private StackPane content;

    public TrayNotification() {
    }

    public TrayNotification(Notification notification, int count) {
        this.notification = notification;
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** Fill of the band on the left that holds the image. */
    public void setRectangleFill(Paint rectangleFill) {
        this.rectangleFill = rectangleFill;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setAnimation(Animations animation) {
        this.animation = animation;
    }

    /** A count above 0 is shown after the message. */
    public void setCount(int count) {
        this.count = count;
    }

    public boolean isTrayShowing() {
        return window != null && window.isShowing();
    }

    /** Shows the notice and closes it after the duration, or sooner when it is clicked. */
    public void showAndDismiss(Duration duration) {
        show();
        PauseTransition pause = new PauseTransition(duration);
        pause.setOnFinished(e -> dismiss());
        pause.play();
    }

    /** Shows the notice and keeps it until it is clicked; this call does not block. */
    public void showAndWait() {
        show();
    }

    private void show() {
        if (isTrayShowing()) {
            return;
        }
        StackPane root = buildContent();
        root.setOnMouseClicked(e -> dismiss());
        content = root;

        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        double x = screen.getMaxX() - WIDTH - MARGIN;
        double y = screen.getMaxY() - HEIGHT - MARGIN;

        // A popup owned by an open window does not take the keyboard focus from it; with no
        // window open a plain undecorated stage is used.
        Window owner = Window.getWindows().stream()
                .filter(w -> w.isShowing() && !(w instanceof PopupWindow))
                .findFirst().orElse(null);
        if (owner != null) {
            Popup popup = new Popup();
            popup.getContent().add(root);
            popup.show(owner, x, y);
            window = popup;
        } else {
            Stage stage = new Stage(StageStyle.UNDECORATED);
            stage.setAlwaysOnTop(true);
            stage.setScene(new Scene(root));
            stage.setX(x);
            stage.setY(y);
            stage.show();
            window = stage;
        }
        if (animation == Animations.POPUP) {
            root.setOpacity(0);
            fade(root, 1).play();
        }
    }

    private void dismiss() {
        if (!isTrayShowing()) {
            return;
        }
        Window shown = window;
        if (animation == Animations.POPUP) {
            FadeTransition fade = fade(content, 0);
            fade.setOnFinished(e -> shown.hide());
            fade.play();
        } else {
            shown.hide();
        }
    }

    private static FadeTransition fade(javafx.scene.Node node, double to) {
        FadeTransition fade = new FadeTransition(Duration.millis(250), node);
        fade.setToValue(to);
        return fade;
    }

    private StackPane buildContent() {
        Color accent = notification != null ? notification.getColor() : Color.GRAY;

        ImageView imageView = new ImageView(image);
        imageView.setFitWidth(48);
        imageView.setFitHeight(48);
        imageView.setPreserveRatio(true);
        StackPane band = new StackPane(imageView);
        band.setPrefWidth(HEIGHT);
        band.setMinWidth(HEIGHT);
        band.setBackground(new Background(new BackgroundFill(rectangleFill, CornerRadii.EMPTY, Insets.EMPTY)));

        Label titleLabel = new Label(title);
        titleLabel.setFont(Font.font(null, FontWeight.BOLD, 15));
        titleLabel.setTextFill(accent);
        Label messageLabel = new Label(count > 0 ? message + count : message);
        messageLabel.setWrapText(true);
        messageLabel.setTextFill(Color.BLACK);
        VBox text = new VBox(4, titleLabel, messageLabel);
        text.setAlignment(Pos.CENTER_LEFT);
        text.setPadding(new Insets(8));

        HBox box = new HBox(band, text);
        StackPane root = new StackPane(box);
        root.setPrefSize(WIDTH, HEIGHT);
        root.setMaxSize(WIDTH, HEIGHT);
        root.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        root.setBorder(new Border(new BorderStroke(accent, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(2))));
        return root;
    }
}
