/*
 * Builds JGit clone and pull commands from the shared GitProperties. Both builders attach a
 * progress monitor that logs at debug level, then call gitCredentialsAuth, which subclasses
 * implement to decide how credentials are added. Callers receive a fully configured command and
 * only need to call it.
 */
package cn.renteno.liquibase.git;

import java.io.File;
import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.TransportCommand;

@RequiredArgsConstructor
public abstract class GitCommand {

    /**
     * git配置
     */
    protected final GitProperties gitProperties;

    /**
     * 获取git clone命令
     *
     * @param path 本地clone存储目录
     * @return CloneCommand {@link CloneCommand}
     */
    protected CloneCommand getCloneCommand(File path) throws IOException {
        final String branch = gitProperties.getBranche();
        final CloneCommand command = Git.cloneRepository()
                .setURI(gitProperties.getUrl())
                .setProgressMonitor(new SimpleProgressMonitor());
        command.setDirectory(path);
        // Credentials are attached before the branch check, so they are set whether or not a
        // branch is configured.
        gitCredentialsAuth(command);
        // A null or empty branch means setBranch is skipped, leaving JGit to check out the
        // remote's default branch.
        if (branch != null && !branch.equals("")) {
            command.setBranch(branch);
        }
        return command;
    }

    /**
     * 获取git pull命令
     *
     * @param path 本地存储目录
     * @return PullCommand {@link PullCommand}
     * @throws IOException 命令初始化时异常
     */
    protected PullCommand getPullCommand(File path) throws IOException {
        // Git.open throws an IOException when path holds no repository, so a pull needs an earlier
        // clone into the same directory.
        final PullCommand command = Git.open(path)
                .pull()
                .setProgressMonitor(new SimpleProgressMonitor());
        gitCredentialsAuth(command);
        return command;
    }

    /**
     * Git 凭据认证
     *
     * @param command 需要凭据认证的传输命令,使用GitHttpCommand以http形式凭据认证
     */
    protected abstract void gitCredentialsAuth(TransportCommand command);
}
