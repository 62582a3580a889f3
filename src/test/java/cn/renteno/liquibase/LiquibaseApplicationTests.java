/*
 * Spring Boot integration tests that drive the application through MockMvc, then inspect the
 * databases directly to see which Liquibase changes were applied. Before the context starts,
 * projects() builds a local Git repository and an encrypted database password and injects them as
 * properties. Each test calls the execute endpoint with a project key, compares the exact response
 * text, and checks table presence through the datasources held by the injected properties.
 */
package cn.renteno.liquibase;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.alibaba.druid.filter.config.ConfigTools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class LiquibaseApplicationTests {

    /**
     * A formatted SQL changelog with one changeset; a later commit appends to it so the already
     * applied test:1 is not run again.
     */
    private static final String CHANGESET_ONE = "--liquibase formatted sql\n--changeset test:1\nCREATE TABLE git_one (id INT);\n";

    @TempDir
    static Path tempDir;

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SpringLiquibaseProperties properties;

    @DynamicPropertySource
    static void projects(DynamicPropertyRegistry registry) throws Exception {
        // A repository holding the git project's changelog, cloned into another folder on execute.
        Path remote = tempDir.resolve("remote");
        try (Git git = Git.init().setDirectory(remote.toFile()).call()) {
            commit(git, CHANGESET_ONE);
        }
        // The remote is addressed by its file URI, so JGit clones and pulls from disk without any
        // server.
        registry.add("spring.liquibase.projects.git.git.url", () -> remote.toUri().toString());
        registry.add("spring.liquibase.projects.git.git.path", () -> tempDir.resolve("clone").toString());

        // The secure database only accepts "secret", given encrypted with a generated key pair.
        DriverManager.getConnection("jdbc:h2:mem:secure;DB_CLOSE_DELAY=-1", "sa", "secret").close();
        // Druid returns the private key first and the public key second; only the public key is
        // published, as a system property, and the application is expected to decrypt the cipher
        // with it.
        String[] keyPair = ConfigTools.genKeyPair(512);
        System.setProperty(RsaKey.SYSTEM_NAME_RSA_PUBLIC, keyPair[1]);
        String cipher = ConfigTools.encrypt(keyPair[0], "secret");
        registry.add("spring.liquibase.projects.secure.datasource.main.connect-properties.password", () -> cipher);
    }

    private static void commit(Git git, String changelog) throws Exception {
        Files.writeString(git.getRepository().getWorkTree().toPath().resolve("changelog.sql"), changelog);
        git.add().addFilepattern("changelog.sql").call();
        git.commit().setMessage("changelog").call();
    }

    private boolean tableExists(String project, String table) throws Exception {
        return tableExists(project, "main", table);
    }

    private boolean tableExists(String project, String datasource, String table) throws Exception {
        // Connects through the datasource bound from the application's own properties, so the
        // check sees the same in-memory database the migrations wrote to.
        try (Connection connection = properties.getProjects().get(project).getDatasource().get(datasource).getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            // H2 stores unquoted identifiers in upper case, which is why the assertions pass
            // upper-case table names.
            return tables.next();
        }
    }

    private void execute(String projectKey, String answer) throws Exception {
        // content().string compares the whole response body, so the answer must match exactly.
        mockMvc.perform(get("/spring/liquibase/execute").param("projectKey", projectKey))
                .andExpect(content().string(answer));
    }

    @Test
    void startupRunsInitializedEnabledProjectsOnEveryDataSource() throws Exception {
        assertThat(tableExists("startup", "first", "DEMO_ITEM")).isTrue();
        assertThat(tableExists("startup", "second", "DEMO_ITEM")).isTrue();
        // No Liquibase tracking table means the disabled project never ran.
        assertThat(tableExists("disabled", "DATABASECHANGELOG")).isFalse();
    }

    @Test
    void executeRunsProjectLeftOutOfStartup() throws Exception {
        // A missing tracking table shows startup skipped this project before execute runs it.
        assertThat(tableExists("manual", "DATABASECHANGELOG")).isFalse();
        execute("manual", "successfully");
        assertThat(tableExists("manual", "DEMO_ITEM")).isTrue();
    }

    @Test
    void executeUnknownProjectAnswersError() throws Exception {
        execute("unknown", "The project unknown config was not found");
    }

    @Test
    void executeClonesThenPullsGitChangelog() throws Exception {
        execute("git", "successfully");
        assertThat(tableExists("git", "GIT_ONE")).isTrue();

        try (Git git = Git.open(tempDir.resolve("remote").toFile())) {
            // The new commit keeps test:1 and adds test:2; the second execute finds the existing
            // clone, pulls, and applies only the new changeset.
            commit(git, CHANGESET_ONE + "--changeset test:2\nCREATE TABLE git_two (id INT);\n");
        }
        execute("git", "successfully");
        assertThat(tableExists("git", "GIT_TWO")).isTrue();
    }

    @Test
    void encryptedPasswordIsDecryptedWithSystemKey() throws Exception {
        execute("secure", "successfully");
        assertThat(tableExists("secure", "DEMO_ITEM")).isTrue();
    }
}
