/*
 * Stand-in for outside logging code that no package registry serves under this name: the levels
 * of the logging stand-in, lowest first.
 */
package com.taobao.middleware.logger;

/**
 * Log levels in increasing order; OFF drops everything.
 */
public enum Level {
    DEBUG, INFO, WARN, ERROR, OFF
}
