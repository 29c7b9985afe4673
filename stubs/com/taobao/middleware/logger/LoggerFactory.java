/*
 * Stand-in for outside logging code that no package registry serves under this name: hands out
 * one logging stand-in Logger per name.
 */
package com.taobao.middleware.logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Returns the same Logger for the same name.
 */
public final class LoggerFactory {

    private static final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private LoggerFactory() {
    }

    public static Logger getLogger(String name) {
        Logger logger = loggers.get(name);
        if (logger == null) {
            Logger created = new Logger(name);
            logger = loggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }
}
