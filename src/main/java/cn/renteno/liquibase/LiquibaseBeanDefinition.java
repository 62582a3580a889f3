/*
 * Runs Liquibase changelogs for the projects configured under spring.liquibase.projects, once at
 * startup and again on demand through the public method. For each enabled project it resolves the
 * changelog path, taking it from a Git checkout when one is configured, and checks that the
 * changelog exists. It then registers one SpringLiquibase bean per configured data source and
 * creates it right away, which applies the changelog to that database.
 */
package cn.renteno.liquibase;

import cn.renteno.liquibase.git.Git;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;
import java.util.Map;

import liquibase.integration.spring.SpringLiquibase;
import liquibase.integration.spring.SpringResourceAccessor;
import liquibase.resource.ResourceAccessor;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@AllArgsConstructor
@Component
public class LiquibaseBeanDefinition implements ApplicationContextAware, InitializingBean {

    /**
     * Overwritten by setApplicationContext, which Spring calls before afterPropertiesSet, so the
     * startup run uses the context passed to that callback.
     */
    private ConfigurableApplicationContext applicationContext;

    private final SpringLiquibaseProperties springLiquibaseProperties;

    private final MysqlPasswordCallback mysqlPasswordCallback;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast assumes a configurable context, because bean registration below needs its bean
        // factory.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        // 执行全部Project的Liquibase
        if (CollectionUtils.isEmpty(springLiquibaseProperties.getProjects())) {
            return;
        }
        for (Map.Entry<String, ProjectLiquibaseProperties> project : springLiquibaseProperties.getProjects().entrySet()) {
            // Each project runs with isInitialize true, so projects whose initialize flag is false
            // are skipped here. A failure is only logged, which lets the remaining projects still
            // run.
            try {
                exeLiquibaseChangelog(project.getKey(), true);
            } catch (Exception e) {
                log.error("SpringLiquibase {} definition exception", project.getKey(), e);
            }
        }

    }

    /**
     * Runs one project by key regardless of its initialize flag. The enabled flag, a missing key
     * and empty data sources are still checked, and errors are thrown to the caller.
     */
    public void exeLiquibaseChangelog(String projectKey) throws IOException {
        exeLiquibaseChangelog(projectKey, false);
    }

    private void exeLiquibaseChangelog(String  projectKey, boolean isInitialize) throws IOException {
        // The cast is needed for removing and registering bean definitions by name.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();
        if (CollectionUtils.isEmpty(springLiquibaseProperties.getProjects())) {
            throw new RuntimeException("The spring.liquibase.projects was empty");
        }

        ProjectLiquibaseProperties project = springLiquibaseProperties.getProjects().get(projectKey);
        if (project == null) {
            throw new RuntimeException(String.format("The project %s config was not found", projectKey));
        }

        if (!project.isEnabled()) { // 不执行该Project
            if (log.isDebugEnabled()) {
                log.debug("The project {} enabled is false", projectKey);
            }
            return;
        }
        // isInitialize is true only for the startup run, so initialize=false defers a project
        // until an explicit call.
        if (isInitialize && !project.isInitialize()) {
            if (log.isDebugEnabled()) {
                log.debug("The project {} system initialize not execute changelog", projectKey);
            }
            return;
        }

        Map<String, DruidDataSource> dsMap = project.getDatasource();
        if (CollectionUtils.isEmpty(dsMap)) {
            throw new RuntimeException(String.format("The project %s datasource is empty", projectKey));
        }

        // 校验changeLogFile 合法性
        String changeLogFile = project.getChangeLog();
        if (project.getGit() != null) {
            // 执行远程Git Pull获取changelog脚本
            String clonePath = Git.cloneOrPull(project.getGit());
            // The paths are joined with no separator added: clonePath /tmp/repo/ and changeLog
            // db/main.xml give file:/tmp/repo/db/main.xml, so one of the two must carry the slash.
            changeLogFile = "file:" + clonePath + changeLogFile;
        }
        // Fails before any bean is touched if the resource cannot be found.
        checkChangeLog(changeLogFile);

        // 按照当前数据源各自执行
        for (Map.Entry<String, DruidDataSource> entry : dsMap.entrySet()) {
            String dsName = entry.getKey();
            DruidDataSource ds = entry.getValue();
            // Only data sources without their own callback get the shared MysqlPasswordCallback,
            // and the same instance is set on all of them.
            if (ds.getPasswordCallback() == null) {
                ds.setPasswordCallback(mysqlPasswordCallback);
            }

            // Project order and data source master give the bean name order_master, one per
            // project and data source pair.
            String beanName = String.format("%s_%s", projectKey, dsName);

            // 如果已经存在这个bean则删除
            // An earlier definition under this name is removed so that a re-run can register it
            // again instead of failing on a duplicate name.
            if (applicationContext.containsBean(beanName)) {
                beanFactory.removeBeanDefinition(beanName);
            }

            BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(SpringLiquibase.class);
            builder.addPropertyValue("changeLog", changeLogFile);
            builder.addPropertyValue("dataSource", ds);
            builder.addPropertyValue("resourceLoader", new DefaultResourceLoader());
            builder.addPropertyValue("clearCheckSums", project.isClearChecksums());
            builder.addPropertyValue("contexts", project.getContexts());
            builder.addPropertyValue("defaultSchema", project.getDefaultSchema());
            builder.addPropertyValue("liquibaseTablespace", project.getLiquibaseTablespace());
            builder.addPropertyValue("databaseChangeLogTable", project.getDatabaseChangeLogTable());
            builder.addPropertyValue("databaseChangeLogLockTable", project.getDatabaseChangeLogLockTable());
            builder.addPropertyValue("dropFirst", project.isDropFirst());
            // Always true at this point, because disabled projects returned earlier.
            builder.addPropertyValue("shouldRun", project.isEnabled());
            builder.addPropertyValue("labels", project.getLabels());
            builder.addPropertyValue("changeLogParameters", project.getParameters());
            builder.addPropertyValue("rollbackFile", project.getRollbackFile());
            builder.addPropertyValue("testRollbackOnUpdate", project.isTestRollbackOnUpdate());
            builder.addPropertyValue("tag", project.getTag());
            BeanDefinition beanDefinition = builder.getRawBeanDefinition();
            beanFactory.registerBeanDefinition(beanName, beanDefinition);
            // Creating the bean runs SpringLiquibase's afterPropertiesSet, which applies the
            // changelog to this data source now. An exception here stops the remaining data
            // sources of this project.
            beanFactory.getBean(beanName, SpringLiquibase.class);
        }
    }

    // 校验changeLog地址
    private boolean checkChangeLog(String changeLog) throws IOException {
        // A missing changelog is signalled by the exception getExisting throws. The returned true
        // is never used by the caller.
        ResourceAccessor resourceAccessor = new SpringResourceAccessor(new DefaultResourceLoader());
        resourceAccessor.getExisting(changeLog);
        return true;
    }

}
