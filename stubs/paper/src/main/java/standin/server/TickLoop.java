/*
 * Part of the plain stand-in server (not a real Paper server): the main thread. It runs 20 ticks a
 * second; each tick runs the scheduled tasks that are due (Bukkit scheduler, Folia global and entity
 * schedulers alike, in due order), then the per-tick hook (the world's tick). Between ticks it runs
 * jobs handed over by other threads (console lines). Async tasks go to a cached pool of daemon threads.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class TickLoop {

    static final long TICK_NANOS = 50_000_000L;

    /** One scheduled piece of work; {@code period <= 0} runs once. */
    final class Task {
        final int id;
        final Object owner;
        final Consumer<Task> body;
        final long period;
        final boolean async;
        final BooleanSupplier alive;   // entity tasks: false once the entity is removed
        final Runnable retired;        // entity tasks: run instead when the entity is gone
        long due;
        volatile boolean cancelled;
        volatile boolean finished;

        Task(Object owner, Consumer<Task> body, long delay, long period, boolean async, BooleanSupplier alive, Runnable retired) {
            this.id = ids.incrementAndGet();
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.alive = alive;
            this.retired = retired;
            this.due = currentTick + Math.max(1, delay);
        }

        /** Returns false when it had already run (one-shot), finished or been cancelled. */
        boolean cancel() {
            if (cancelled || finished) return false;
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
            return true;
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ExecutorService async;
    private final Thread thread;
    private final Runnable perTick;
    private final BiConsumer<String, Throwable> taskFailed;
    private volatile boolean running = true;
    private volatile long currentTick;
    private final Object tickMonitor = new Object();

    TickLoop(Runnable perTick, BiConsumer<String, Throwable> taskFailed) {
        this.perTick = perTick;
        this.taskFailed = taskFailed;
        AtomicInteger asyncIds = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Standin Async #" + asyncIds.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    long currentTick() {
        return currentTick;
    }

    Task schedule(Object owner, Consumer<Task> body, long delay, long period, boolean async) {
        return add(new Task(owner, body, delay, period, async, null, null));
    }

    Task scheduleEntity(Object owner, Consumer<Task> body, long delay, long period, BooleanSupplier alive, Runnable retired) {
        return add(new Task(owner, body, delay, period, false, alive, retired));
    }

    private Task add(Task task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    /** Runs the body on the async pool right away. */
    void runAsyncNow(Runnable body) {
        async.execute(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                taskFailed.accept("An async task", t);
            }
        });
    }

    /** Hands a callable to the async pool and returns its future. */
    <T> Future<T> submitAsync(Callable<T> body) {
        return async.submit(body);
    }

    /** Cancels every task owned by {@code owner}. */
    void cancelAll(Object owner) {
        synchronized (tasks) {
            for (Task t : List.copyOf(tasks)) {
                if (owner == null || t.owner == owner) {
                    t.cancelled = true;
                    tasks.remove(t);
                }
            }
        }
    }

    /** Runs {@code body} on the main thread between ticks and waits for its result (inline when already there). */
    <T> T call(Callable<T> body, long timeoutMillis) throws Exception {
        if (isMainThread()) return body.call();
        if (!running) throw new IllegalStateException("the stand-in server is stopped");
        FutureTask<T> future = new FutureTask<>(body);
        jobs.add(future);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new IllegalStateException("timed out after " + timeoutMillis + " ms waiting for the main thread", e);
        }
    }

    /** Blocks the calling (non-main) thread until {@code n} more ticks have run. */
    void waitTicks(long n) throws InterruptedException {
        if (isMainThread()) throw new IllegalStateException("cannot wait for ticks on the main thread");
        synchronized (tickMonitor) {
            long target = currentTick + n;
            while (currentTick < target && running) tickMonitor.wait(1000);
        }
    }

    /** Ends the loop after the current job or tick; {@code last} runs on the main thread first. */
    void stop(Runnable last) throws InterruptedException {
        if (isMainThread()) {
            running = false;
            last.run();
        } else if (thread.isAlive()) {
            jobs.add(() -> {
                running = false;
                last.run();
            });
            thread.join(30_000);
            if (thread.isAlive()) {
                running = false;
                thread.interrupt();
                thread.join(5_000);
            }
        } else {
            running = false;
            last.run();
        }
        cancelAll(null);
        async.shutdown();
        if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable job;
                try {
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    if (!running) break;
                    continue;
                }
                if (job != null) {
                    job.run();
                    continue;
                }
            }
            if (!running) break;
            tick();
            next += TICK_NANOS;
            // After a long stall (a slow job), do not race through the missed ticks.
            if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
        }
        // Jobs left behind fail instead of leaving their callers waiting.
        for (Runnable job; (job = jobs.poll()) != null; ) {
            if (job instanceof FutureTask<?> f) f.cancel(false);
        }
    }

    private void tick() {
        long now = currentTick + 1;
        currentTick = now;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) if (t.due <= now) due.add(t);
        }
        due.sort(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled || !running) continue;
            if (t.alive != null && !t.alive.getAsBoolean()) {
                synchronized (tasks) {
                    tasks.remove(t);
                }
                t.finished = true;
                if (t.retired != null) guarded("The retired callback of task #" + t.id, t.retired);
                continue;
            }
            if (t.period > 0) {
                t.due = now + t.period;
            } else {
                synchronized (tasks) {
                    tasks.remove(t);
                }
            }
            if (t.async) {
                async.execute(() -> runTask(t));
            } else {
                runTask(t);
            }
        }
        guarded("The world tick", perTick);
        synchronized (tickMonitor) {
            tickMonitor.notifyAll();
        }
    }

    private void runTask(Task t) {
        try {
            t.body.accept(t);
        } catch (Throwable e) {
            taskFailed.accept("Task #" + t.id, e);
        } finally {
            if (t.period <= 0) t.finished = true;
        }
    }

    private void guarded(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            taskFailed.accept(what, e);
        }
    }
}
