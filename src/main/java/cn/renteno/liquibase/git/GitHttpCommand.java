/*
 * Adds username and password credentials from GitProperties to the commands that GitCommand
 * builds.
 */
package cn.renteno.liquibase.git;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * git http 凭据认证命令
 *
 */
public class GitHttpCommand extends GitCommand {


    public GitHttpCommand(GitProperties gitProperties) {
        super(gitProperties);
    }

    @Override
    protected void gitCredentialsAuth(TransportCommand command) {
        String username = gitProperties.getUsername();
        String password = gitProperties.getPassword();
        // Credentials are skipped only when both values are blank. For example, a username with a
        // null password still sends the username with an empty password.
        if (StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
            return;
        }
        command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(StringUtils.defaultString(username), StringUtils.defaultString(password)));
    }
}
