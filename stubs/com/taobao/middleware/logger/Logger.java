/*
 * Stand-in for outside logging code that no package registry serves under this name: a named
 * logger that, once an appender is activated, writes each info line (timestamp and message)
 * synchronously to <log root>/<dir>/<file>, where the log root is the system property
 * JM.LOG.PATH, else user.home/logs. Additivity and async settings are only recorded.
 */
package com.taobao.middleware.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger of the logging stand-in; get one from {@link LoggerFactory}. Before activateAppender,
 * info lines are dropped.
 */
public class Logger {

    /** System property for the log root folder. */
    public static final String LOG_PATH_PROPERTY = "JM.LOG.PATH";

    private final String name;
    private volatile Level level = Level.INFO;
    private volatile boolean additivity = true;
    private volatile int asyncQueueSize;
    private volatile int asyncDiscardingThreshold;
    private volatile boolean async;
    private File file;
    private Charset charset;

    Logger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level == null ? Level.INFO : level;
    }

    /**
     * Sends later info lines to file fileName in folder dir under the log root, in the given
     * encoding (UTF-8 when unknown). The folders are created here.
     */
    public synchronized void activateAppender(String dir, String fileName, String encoding) {
        String root = System.getProperty(LOG_PATH_PROPERTY);
        if (root == null || root.isEmpty()) {
            root = System.getProperty("user.home") + File.separator + "logs";
        }
        File folder = dir == null || dir.isEmpty() ? new File(root) : new File(root, dir);
        folder.mkdirs();
        this.file = new File(folder, fileName);
        Charset cs;
        try {
            cs = Charset.forName(encoding);
        } catch (RuntimeException e) {
            cs = Charset.forName("UTF-8");
        }
        this.charset = cs;
    }

    /** The file that info writes to, or null before activateAppender. */
    public synchronized File getFile() {
        return file;
    }

    public void setAdditivity(boolean additivity) {
        this.additivity = additivity;
    }

    public boolean getAdditivity() {
        return additivity;
    }

    /** Only recorded: writing stays synchronous. */
    public void activateAsync(int queueSize, int discardingThreshold) {
        this.async = true;
        this.asyncQueueSize = queueSize;
        this.asyncDiscardingThreshold = discardingThreshold;
    }

    public boolean isAsync() {
        return async;
    }

    public int getAsyncQueueSize() {
        return asyncQueueSize;
    }

    public int getAsyncDiscardingThreshold() {
        return asyncDiscardingThreshold;
    }

    /** Appends "timestamp msg" as one line when INFO is enabled and an appender is active. */
    public synchronized void info(String msg) {
        if (file == null || level.compareTo(Level.INFO) > 0) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file, true), charset);
            out.write(time + " " + msg + System.lineSeparator());
        } catch (IOException e) {
            // a log line that cannot be written is dropped
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
