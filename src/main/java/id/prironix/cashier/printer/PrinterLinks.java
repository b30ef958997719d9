package id.prironix.cashier.printer;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Sambungan printer yang terbuka, dengan satu thread kerja per printer. */
public final class PrinterLinks {
    private static final int MAX_PRINTERS = 4;
    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final int MIN_TIMEOUT_MS = 1000;
    public static final int MAX_TIMEOUT_MS = 60000;

    /** Opens a link to one printer; may block until the printer answers or abort fires. */
    public interface Opener {
        PrinterLink open(PrinterAddress address, Abort abort) throws IOException;
    }

    /** Lets an opener cut its blocking connect short when the timeout passes. */
    public static final class Abort {
        private Closeable target;
        private boolean fired;

        /** The opener's connection, closed when the connect times out (at once if it already has). */
        public synchronized void onAbort(Closeable connection) throws IOException {
            target = connection;
            if (fired) {
                connection.close();
            }
        }

        synchronized void fire() {
            fired = true;
            closeQuietly(target);
        }
    }

    public static final class PrinterTimeoutException extends IOException {
        PrinterTimeoutException() {
            super("printer timeout");
        }
    }

    public static final class NotConnectedException extends IOException {
        NotConnectedException() {
            super("printer not connected");
        }
    }

    private final Opener opener;
    // In connect order, so the last entry is the most recently connected printer.
    private final LinkedHashMap<String, PrinterLink> links = new LinkedHashMap<>();
    private final Map<String, ExecutorService> executors = new HashMap<>();
    // Runs the blocking connect or write, so the printer's own thread can stop waiting for it.
    private final ExecutorService timed = Executors.newCachedThreadPool();

    public PrinterLinks(Opener opener) {
        this.opener = opener;
    }

    public static int clampTimeout(Integer timeoutMs) {
        if (timeoutMs == null) {
            return DEFAULT_TIMEOUT_MS;
        }
        return Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, timeoutMs));
    }

    public synchronized ExecutorService executor(String key) throws IOException {
        ExecutorService executor = executors.get(key);
        if (executor == null) {
            if (executors.size() >= MAX_PRINTERS) {
                throw new IOException("too many printers");
            }
            executor = Executors.newSingleThreadExecutor();
            executors.put(key, executor);
        }
        return executor;
    }

    public void connect(PrinterAddress address, int timeoutMs) throws IOException {
        String key = address.key();
        // A printer takes one connection at a time, so the earlier link goes first.
        closeQuietly(remove(key));
        Abort abort = new Abort();
        PrinterLink link;
        try {
            link = within(timeoutMs, () -> opener.open(address, abort), abort::fire);
        } catch (IOException | RuntimeException error) {
            close(key);
            throw error;
        }
        synchronized (this) {
            links.put(key, link);
        }
    }

    public void write(String key, byte[] data, int timeoutMs) throws IOException {
        PrinterLink link;
        synchronized (this) {
            link = links.get(key);
        }
        if (link == null) {
            // No link, so the executor this call took is released again.
            close(key);
            throw new NotConnectedException();
        }
        try {
            // Closing the link is what unblocks a write that the printer stopped taking.
            within(timeoutMs, () -> {
                link.write(data);
                return null;
            }, () -> close(key));
        } catch (PrinterTimeoutException error) {
            throw error;
        } catch (IOException error) {
            close(key);
            throw error;
        }
    }

    public synchronized String resolve(PrinterAddress target) {
        if (target != null) {
            return target.key();
        }
        String last = null;
        for (String key : links.keySet()) {
            last = key;
        }
        return last;
    }

    public synchronized boolean isConnected(String key) {
        return key != null && links.containsKey(key);
    }

    public synchronized List<String> connectedKeys() {
        return new ArrayList<>(links.keySet());
    }

    /** Closes the printer's link and releases its executor; queued tasks still run. */
    public void close(String key) {
        closeQuietly(remove(key));
        ExecutorService executor;
        synchronized (this) {
            executor = executors.remove(key);
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    public void closeAll() {
        List<String> keys;
        synchronized (this) {
            keys = new ArrayList<>(executors.keySet());
            keys.addAll(links.keySet());
        }
        for (String key : keys) {
            close(key);
        }
    }

    public void shutdown() {
        closeAll();
        timed.shutdownNow();
    }

    private synchronized PrinterLink remove(String key) {
        return links.remove(key);
    }

    private <T> T within(int timeoutMs, Callable<T> task, Runnable onTimeout) throws IOException {
        Future<T> future = timed.submit(task);
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException error) {
            onTimeout.run();
            future.cancel(true);
            throw new PrinterTimeoutException();
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException(cause);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException(error);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already broken; nothing left to release.
        }
    }
}
