package com.welrinor.desktop;

import com.welrinor.desktop.dialog.account.LoginPane;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Test support for JavaFX: starts the toolkit once (after {@link TestBackend#start()}), runs code on the FX thread,
 * waits for conditions, starts MainApp on a new Stage, finds nodes in every open window and logs in through a
 * LoginPane. All methods are called from the test thread; conditions and finders run on the FX thread.
 *
 * <p>Clicks, menu items, dialog buttons and the login button are posted with {@link #later(Runnable)} and not waited
 * for, since a handler that calls showAndWait returns only when its dialog closes. Find such a dialog with
 * {@link #dialog(String)} and close it with {@link #press(DialogPane, String)} or {@link #closeDialog(String)}.</p>
 */
public final class TestUi {

    public static final long TIMEOUT_MS = 15_000;
    private static boolean started;

    private TestUi() {
    }

    /** Starts the stand-in (fresh user.home) and the FX toolkit, once per JVM. */
    public static synchronized void start() {
        TestBackend.start();
        if (started) return;
        CountDownLatch latch = new CountDownLatch(1);
        Platform.startup(latch::countDown);
        Platform.setImplicitExit(false);
        try {
            latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    /** Runs the callable on the FX thread and returns its result (its exception is rethrown here). */
    public static <T> T onFx(Callable<T> c) {
        start();
        if (Platform.isFxApplicationThread()) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error er) throw er;
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("FX call timed out or was interrupted", e);
        }
    }

    public static void runFx(Runnable r) {
        onFx(() -> {
            r.run();
            return null;
        });
    }

    /** Polls the condition on the FX thread until it holds; fails with {@code what} after the timeout. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            if (onFx(cond::getAsBoolean)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for: " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the application on a new Stage, as the launcher would, and returns the stage. */
    public static Stage startApp() {
        return onFx(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage;
        });
    }

    /** Every node of the given type in all showing windows that passes the test (call on the FX thread). */
    public static <T extends Node> List<T> findAllFx(Class<T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Window w : new ArrayList<>(Window.getWindows())) {
            Scene s = w.getScene();
            if (w.isShowing() && s != null && s.getRoot() != null) collect(s.getRoot(), type, test, out);
        }
        return out;
    }

    private static <T extends Node> void collect(Node n, Class<T> type, Predicate<? super T> test, List<T> out) {
        if (type.isInstance(n) && test.test(type.cast(n))) out.add(type.cast(n));
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) collect(c, type, test, out);
        }
    }

    public static <T extends Node> List<T> findAll(Class<T> type, Predicate<? super T> test) {
        return onFx(() -> findAllFx(type, test));
    }

    /** The first node of this type whose text (Labeled or text input) contains {@code text}, if any. */
    public static <T extends Node> Optional<T> find(Class<T> type, String text) {
        List<T> all = findAll(type, n -> text == null || text(n).contains(text));
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(0));
    }

    /** Waits until such a node shows and returns it. */
    public static <T extends Node> T waitFor(Class<T> type, String text) {
        waitUntil(type.getSimpleName() + " '" + text + "'",
                () -> !findAllFx(type, n -> text == null || text(n).contains(text)).isEmpty());
        return find(type, text).orElseThrow();
    }

    /** The visible text of a node: a Labeled's or text input's text, a DialogPane's header + content, else "". */
    public static String text(Node n) {
        if (n instanceof Labeled l) return l.getText() == null ? "" : l.getText();
        if (n instanceof TextInputControl t) return t.getText() == null ? "" : t.getText();
        if (n instanceof DialogPane d) {
            return (d.getHeaderText() == null ? "" : d.getHeaderText()) + "\n"
                    + (d.getContentText() == null ? "" : d.getContentText());
        }
        return "";
    }

    /**
     * Clicks the newest showing node whose text contains {@code text} (an exact match wins): a button or link is
     * fired, any other node (e.g. a Label inside a clickable row) gets a mouse click that bubbles up to its parents.
     */
    public static void click(String text) {
        waitFor(Labeled.class, text);
        Labeled target = onFx(() -> {
            List<Labeled> all = findAllFx(Labeled.class, n -> text(n).contains(text));
            Labeled found = all.get(all.size() - 1);
            for (Labeled n : all) if (text.equals(n.getText())) found = n;
            return found;
        });
        later(() -> {
            if (target instanceof ButtonBase b) {
                b.fire();
            } else {
                Event.fireEvent(target, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
            }
        });
    }

    /**
     * Posts an action to the FX thread without waiting for it: an action that opens a dialog with showAndWait does
     * not return until that dialog closes. Later FX calls from this thread run after it.
     */
    public static void later(Runnable action) {
        start();
        Platform.runLater(action);
    }

    /**
     * Types {@code value} into the newest showing text field named {@code name}: by its prompt text, or by the Label
     * just before it in its parent (the form rows of the dialogs).
     */
    public static void fill(String name, String value) {
        waitUntil("field '" + name + "'", () -> !findAllFx(TextInputControl.class, f -> named(f, name)).isEmpty());
        runFx(() -> {
            List<TextInputControl> all = findAllFx(TextInputControl.class, f -> named(f, name));
            all.get(all.size() - 1).setText(value);
        });
    }

    private static boolean named(TextInputControl f, String name) {
        if (name.equals(f.getPromptText())) return true;
        List<Node> siblings = f.getParent() == null ? List.of() : f.getParent().getChildrenUnmodifiable();
        int i = siblings.indexOf(f);
        return i > 0 && siblings.get(i - 1) instanceof Labeled l && name.equals(l.getText());
    }

    /**
     * Fires the menu-bar or open context-menu item (at any depth) whose text equals {@code text}, waiting until one
     * has it.
     */
    public static void clickMenu(String text) {
        waitUntil("menu item '" + text + "'", () -> menuItemFx(text) != null);
        MenuItem item = onFx(() -> menuItemFx(text));
        later(item::fire);
    }

    private static MenuItem menuItemFx(String text) {
        List<MenuItem> items = new ArrayList<>();
        for (MenuBar bar : findAllFx(MenuBar.class, b -> true)) items.addAll(bar.getMenus());
        for (Window w : Window.getWindows()) {
            if (w instanceof ContextMenu c && c.isShowing()) items.addAll(c.getItems());
        }
        for (int i = 0; i < items.size(); i++) {
            if (text.equals(items.get(i).getText())) return items.get(i);
            if (items.get(i) instanceof Menu m) items.addAll(m.getItems());
        }
        return null;
    }

    /** Waits for a dialog (Alert) whose header or content contains {@code text}, or whose window title does. */
    public static DialogPane dialog(String text) {
        waitUntil("dialog '" + text + "'", () -> dialogFx(text) != null);
        return onFx(() -> dialogFx(text));
    }

    private static DialogPane dialogFx(String text) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing() || w.getScene() == null || !(w.getScene().getRoot() instanceof DialogPane d)) continue;
            String title = w instanceof Stage s && s.getTitle() != null ? s.getTitle() : "";
            if (title.contains(text) || text(d).contains(text)) return d;
        }
        return null;
    }

    /** Presses the dialog's button with this text, which closes an Alert waiting in showAndWait. */
    public static void press(DialogPane pane, String buttonText) {
        later(() -> {
            for (ButtonType t : pane.getButtonTypes()) {
                if (t.getText().equals(buttonText)) ((Button) pane.lookupButton(t)).fire();
            }
        });
    }

    /** Waits for the dialog with this text and closes it with its first button. */
    public static void closeDialog(String text) {
        DialogPane d = dialog(text);
        later(() -> ((Button) d.lookupButton(d.getButtonTypes().get(0))).fire());
    }

    /**
     * Logs in through the newest LoginPane on show (a LoginDialog over the gate wins): types the username and
     * password and presses the login button. The caller then waits for what follows (main window, alert, error text).
     */
    public static void login(String username, String password) {
        waitFor(LoginPane.class, null);
        runFx(() -> {
            List<LoginPane> panes = findAllFx(LoginPane.class, p -> true);
            LoginPane pane = panes.get(panes.size() - 1);
            List<TextField> fields = new ArrayList<>();
            collect(pane, TextField.class, f -> true, fields);
            for (TextField f : fields) f.setText(f instanceof PasswordField ? password : username);
            List<Button> buttons = new ArrayList<>();
            collect(pane, Button.class, b -> b.getText().replace(" ", "").equals("登录"), buttons);
            later(buttons.get(0)::fire);
        });
    }

    /** Hides every open window (between tests of one class). */
    public static void closeAll() {
        runFx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }
}
