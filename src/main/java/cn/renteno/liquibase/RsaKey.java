/*
 * Holds an RSA key pair read from the JVM system properties RSA_PUB and RSA_PRI. getSystemKey
 * builds a fresh instance on each call and leaves a field null when its property is unset.
 */
package cn.renteno.liquibase;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class RsaKey {

    private String publicKey;
    private String privateKey;

    public static final String SYSTEM_NAME_RSA_PUBLIC = "RSA_PUB";
    public static final String SYSTEM_NAME_RSA_PRIVATE = "RSA_PRI";


    // 获取系统配置的
    public static RsaKey getSystemKey() {
        RsaKey rsaKey = new RsaKey();
        rsaKey.publicKey = System.getProperty(SYSTEM_NAME_RSA_PUBLIC);
        rsaKey.privateKey = System.getProperty(SYSTEM_NAME_RSA_PRIVATE);
        return rsaKey;
    }
}
