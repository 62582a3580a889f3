/*
 * Brings a local copy of a remote Git repository up to date so changelogs can be read from disk:
 * cloneOrPull pulls when the configured folder already holds a .git repository, clones otherwise,
 * and returns the absolute folder path.
 */
package cn.renteno.liquibase.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;

/**
 * 获取远程Git仓库的changelog脚本
 */
public class Git {

    /**
     * 本地目录还不是Git仓库时clone,否则pull
     *
     * @param gitProperties git配置
     * @return 本地目录路径,以分隔符结尾
     * @throws IOException git命令执行异常
     */
    public static String cloneOrPull(GitProperties gitProperties) throws IOException {
        File path = new File(gitProperties.getPath()).getAbsoluteFile();
        GitHttpCommand command = new GitHttpCommand(gitProperties);
        try {
            if (RepositoryCache.FileKey.isGitRepository(new File(path, ".git"), FS.DETECTED)) {
                command.getPullCommand(path).call();
            } else {
                // The Git handle returned by clone is closed at once, since only the checked-out
                // files are used afterwards.
                command.getCloneCommand(path).call().close();
            }
        } catch (GitAPIException e) {
            // JGit failures are wrapped so callers handle a single checked IOException.
            throw new IOException(e);
        }
        return path.getPath() + File.separator;
    }
}
