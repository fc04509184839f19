package xzj.tool.deploy;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for all tests and runs code on its thread.
 */
public class Fx {

    static {
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    // Polls on the FX thread for up to 20 seconds, for what other threads or processes bring about.
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for(int i = 0; i < 200 && !call(condition); i++) {
            Thread.sleep(100);
        }
        return call(condition);
    }
}
