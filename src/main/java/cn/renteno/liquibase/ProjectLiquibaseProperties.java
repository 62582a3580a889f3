/*
 * Settings for one project: Spring Boot's Liquibase options, a startup switch defaulting to true,
 * named Druid data sources whose keys end the bean names, and an optional Git source for the
 * changelog.
 */
package cn.renteno.liquibase;

import cn.renteno.liquibase.git.GitProperties;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;

@Data
public class ProjectLiquibaseProperties extends LiquibaseProperties {

    private boolean initialize = true;

    private Map<String, DruidDataSource> datasource;

    private GitProperties git;
}
