/*
 * Runs doInBackground on an executor and delivers the result on the main thread, in the style of
 * the platform AsyncTask. executeOnExecutor moves status from PENDING to RUNNING, calls
 * onPreExecute on the caller's thread, stores the params in the worker and submits the FutureTask.
 * The worker posts its result to a lazily created main-looper handler, which calls onPostExecute
 * or onCancelled and then sets status to FINISHED. The future's done hook posts a result only if
 * the worker never started. SERIAL_EXECUTOR, the default for executeRunnable, feeds tasks one at a
 * time into the shared pool.
 */
package com.elrotro.mgarden.utils;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

abstract public class BackgroundTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Both sizes come from the CPU count: 4 CPUs give a core of 5 and a maximum of 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Thread numbers start at 1 and rise across the process.
            return new Thread(r, "MT AsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * Because this queue is unbounded, the pool never grows past the core size; extra tasks wait
     * in the queue.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
            poolWorkQueue, threadFactory);

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Read by executeRunnable; volatile so a change is seen on every thread.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
    private static InternalHandler handler;

    private volatile Status status = Status.PENDING;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set when the worker starts, so done() can tell whether a result was already posted.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private final WorkerCall<Params, Result> worker =
            new WorkerCall<Params, Result>() {
                public Result call()
                {
                    // Set first, so done() never posts a second result for a worker that ran.
                    taskInvoked.set(true);
                    Result result = null;

                    // The priority is set on the pool thread itself and stays in place for later
                    // tasks on that thread.
                    Thread.currentThread().setPriority(3);
                    result = doInBackground(params);
                    // Pushes out any Binder commands this thread has queued before the result is
                    // handed over.
                    Binder.flushPendingCommands();
                    return postResult(result);
                }
            };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done()
        {
            try {
                // get() returns the worker's result. An exception from doInBackground is rethrown
                // on the pool thread wrapped in a RuntimeException, and cancellation posts null,
                // but only if the worker never started.
                finishTask(get());
            } catch (InterruptedException e) {
                Log.w("AsyncTask", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("An error occurred while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                finishTask(null);
            }
        }
    };

    public static void executeRunnable(Runnable r) {
        sDefaultExecutor.execute(r);
    }


    private void finishTask(Result result)
    {
        // Only a task that never ran reaches this post; a task that ran has already posted from
        // the worker.
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private static Handler getHandler()
    {
        // The class lock ensures only one handler is created, even when tasks finish on several
        // threads at once.
        synchronized (BackgroundTask.class) {
            if (handler == null) {
                handler = new InternalHandler();
            }
            return handler;
        }
    }

    private Result postResult(Result result)
    {
        // The task travels with the result so the single shared handler knows whose hook to call;
        // the result is a one-element array.
        @SuppressWarnings("unchecked")
        Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
                new TaskResult<Result>(this, result));
        message.sendToTarget();
        // The same value is returned so the FutureTask also holds it for get().
        return result;
    }

    private void deliverResult(Result result)
    {
        // The cancelled flag picks which hook runs; FINISHED is set only after that hook returns.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                            Params... params)
    {
        // A task runs only once: a second call throws, with a message that depends on whether it
        // is still RUNNING or already FINISHED.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;

        // Runs synchronously on the calling thread, before any work is submitted.
        onPreExecute();

        // The params must be stored before submission so the worker thread sees them when call()
        // runs.
        worker.params = params;
        exec.execute(future);

        return this;
    }


    protected abstract Result doInBackground(Params... params);


    protected void onPreExecute() {
    }


    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    protected void onCancelled(Result result) {
        // The default ignores the result and falls back to the no-argument hook.
        onCancelled();
    }


    protected void onProgressUpdate(Progress... values) {
    }

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link BackgroundTask#onPostExecute} has finished.
         */
        FINISHED,
    }

    public final boolean isCancelled()
    {
        return cancelled.get();
    }


    private static class InternalHandler extends Handler {
        public InternalHandler()
        {
            // Bound to the main looper whatever thread creates it, so result hooks always run on
            // the main thread.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        public void handleMessage(Message msg)
        {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // A result message uses the first array element; a progress message passes the
                    // whole array.
                    result.task.deliverResult(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static abstract class WorkerCall<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    @SuppressWarnings({"unchecked", "unused"})
    private static class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskResult(BackgroundTask task, Data... data)
        {
            this.task = task;
            this.data = data;
        }
    }

    private static class SerialExecutor implements Executor {

        /**
         * Holds the wrapped tasks still waiting; active is the one currently handed to the pool.
         */
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;


        protected synchronized void scheduleNext()
        {
            // poll returns null when the queue is empty, which leaves active null so the next
            // execute starts the chain again.
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }


        public synchronized void execute(final Runnable command)
        {
            // Each command is wrapped so that, whether it ends normally or throws, it schedules
            // the next one, keeping only one in the pool at a time.
            tasks.offer(new Runnable() {
                public void run()
                {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // The chain is only started here when idle; otherwise the running wrapper picks up the
            // new task.
            if (active == null) {
                scheduleNext();
            }
        }
    }

}
