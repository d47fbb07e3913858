package com.norravio.fydlox.testsupport;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Runs code on the JavaFX thread (under Xvfb) and finds the program's windows and nodes. */
public final class Fx {

    /**
     * Read and written only inside the synchronized start().
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            // Platform.startup may run only once per JVM, so the flag guards it across test
            // classes.
            Platform.startup(() -> { });
            // Keeps the JavaFX runtime alive when a test closes the last window.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> action) throws Exception {
        // Starts the toolkit lazily, so callers need not call start() first.
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // An action that waits, such as showAndWait, ends here in a TimeoutException; tests post
        // those with runLater instead.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void waitUntil(BooleanSupplier condition, Duration timeout) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        // Polls every 100 ms and may overrun the timeout by one check and one sleep.
        while (!call(condition::getAsBoolean)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + timeout);
            }
            Thread.sleep(100);
        }
    }

    /** The showing stages. Call on the JavaFX thread. */
    public static List<Stage> stages() {
        // Window.getWindows holds only windows that are showing.
        return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast).toList();
    }

    /** The first node of a showing stage that the CSS selector finds. Call on the JavaFX thread. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> Optional<T> lookup(String selector) {
        for (Stage stage : stages()) {
            if (stage.getScene() != null) {
                Node node = stage.getScene().getRoot().lookup(selector);
                if (node != null) {
                    // Unchecked: a wrong T fails with a ClassCastException at the caller.
                    return Optional.of((T) node);
                }
            }
        }
        return Optional.empty();
    }

    /** Waits for a node of a showing stage and returns it. */
    public static <T extends Node> T await(String selector) throws Exception {
        waitUntil(() -> lookup(selector).isPresent(), Duration.ofSeconds(20));
        // Looked up again, because the wait returns no node.
        return call(() -> Fx.<T>lookup(selector).orElseThrow());
    }
}
