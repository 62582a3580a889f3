/*
 * Druid password callback that treats the configured password property as cipher text and decrypts
 * it with the RSA public key that RsaKey reads from system properties. Any failure, such as a
 * missing key or bad cipher text, is only logged, so no decrypted password is set.
 */
package cn.renteno.liquibase;

import com.alibaba.druid.filter.config.ConfigTools;
import com.alibaba.druid.util.DruidPasswordCallback;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MysqlPasswordCallback extends DruidPasswordCallback {

    @Override
    public void setProperties(Properties properties) {
        super.setProperties(properties);
        String password = (String) properties.get("password");
        try {
            RsaKey rsaKey = RsaKey.getSystemKey();

            String dbpassword = ConfigTools.decrypt(rsaKey.getPublicKey(), password);
            setPassword(dbpassword.toCharArray());
        } catch (Exception e) {
            log.error("MysqlPasswordCallback exception", e);
        }

    }

}
