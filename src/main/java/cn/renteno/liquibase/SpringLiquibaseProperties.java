/*
 * Binds the map under spring.liquibase.projects. Each key is the project key used for lookups and
 * as the bean name prefix.
 */
package cn.renteno.liquibase;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "spring.liquibase")
public class SpringLiquibaseProperties {

    private Map<String, ProjectLiquibaseProperties> projects;
}
