/*
 * Lombok-generated accessors hold where and how to fetch changelogs: repository URL, branch,
 * optional HTTP credentials and the local clone folder.
 */
package cn.renteno.liquibase.git;

import lombok.Data;

/**
 * 远程Git仓库中changelog的获取配置
 */
@Data
public class GitProperties {

    private String url;

    /**
     * 分支,为空时使用仓库默认分支
     */
    private String branche;

    /**
     * http 凭据,均为空时不认证
     */
    private String username;

    private String password;

    /**
     * 本地clone存储目录
     */
    private String path;
}
