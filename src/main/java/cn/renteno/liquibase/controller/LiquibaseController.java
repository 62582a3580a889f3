/*
 * Exposes a GET endpoint that runs the Liquibase changelog for the project key taken from the
 * request, and reports the outcome as plain text.
 */
package cn.renteno.liquibase.controller;

import cn.renteno.liquibase.LiquibaseBeanDefinition;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 执行指定数据库脚本
 *
 */
@Slf4j
@RestController
@RequestMapping("/spring/liquibase")
@RequiredArgsConstructor
public class LiquibaseController {

    private final LiquibaseBeanDefinition liquibaseBeanDefinition;

    @ResponseBody
    @GetMapping("/execute")
    public String execute(String projectKey) {
        try {
            // A missing projectKey parameter reaches exeLiquibaseChangelog as null.
            liquibaseBeanDefinition.exeLiquibaseChangelog(projectKey);
            return "successfully";
        } catch (Exception e) {
            // Failures are logged with their stack trace, and only the message is returned as a
            // normal response body.
            log.error("LiquibaseController execute exception", e);
            return e.getMessage();
        }

    }
}
