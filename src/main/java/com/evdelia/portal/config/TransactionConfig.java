/*
 * Exposes a JDBC transaction manager whose bean name, taken from the method name
 * masterTransactionManager, is what named @Transactional references resolve to; renaming the
 * method breaks those references.
 */
package com.evdelia.portal.config;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * 事务管理器：VipGoodsServiceImpl 的 @Transactional 按名称 masterTransactionManager 使用
 */
@Configuration
public class TransactionConfig {

    @Bean
    public DataSourceTransactionManager masterTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }
}
