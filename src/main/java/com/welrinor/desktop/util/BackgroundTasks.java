/*
 * Runs tasks on one shared cached thread pool whose daemon threads carry a common name prefix plus
 * a counter, so they do not keep the JVM alive at exit. Both submit methods wrap the task so that
 * a thrown error is printed to standard error instead of being held in the returned Future, which
 * they discard.
 */
package com.welrinor.desktop.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackgroundTasks {

    private static final ExecutorService executor = Executors.newCachedThreadPool(
            namedThreadFactory("welrinor-worker")
    );

    private BackgroundTasks() {
    }

    public static void runNamed(String taskName, Runnable task) {
        executor.submit(() -> {
            try {
                task.run();
            } catch (Throwable ex) {
                System.err.println("[DaemonThread] 任务 " + taskName + " 异常: " + ex.getMessage());
            }
        });
    }

    public static void runBackground(Runnable task) {
        executor.submit(() -> {
            try {
                task.run();
            } catch (Throwable ex) {
                System.err.println("[DaemonThread] 后台任务异常: " + ex.getMessage());
            }
        });
    }

    public static ThreadFactory namedThreadFactory(String name) {
        return new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Counters start at 1 and belong to each factory, giving names like
                // welrinor-worker-1, welrinor-worker-2.
                Thread t = new Thread(r, name + "-" + counter.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
