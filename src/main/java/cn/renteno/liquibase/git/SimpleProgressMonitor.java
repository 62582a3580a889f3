/*
 * Writes JGit progress callbacks as debug log lines, so they appear only when debug logging is
 * enabled.
 */
package cn.renteno.liquibase.git;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * 以debug日志记录git操作进度
 */
@Slf4j
public class SimpleProgressMonitor implements ProgressMonitor {

    @Override
    public void start(int totalTasks) {
        log.debug("Starting work on {} tasks", totalTasks);
    }

    @Override
    public void beginTask(String title, int totalWork) {
        log.debug("Begin work {}:{} task", title, totalWork);
    }

    @Override
    public void update(int completed) {
        log.debug("Update {}", completed);
    }

    @Override
    public void endTask() {
        log.debug("Done");
    }

    /**
     * Returning false means JGit never cancels a clone or pull through this monitor.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }
}
