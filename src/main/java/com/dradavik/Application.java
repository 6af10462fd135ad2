/*
 * Boots the Spring application, registers a JDBC transaction manager named generalTM, and after
 * startup fills the static SysRunConfig from the services. The startup runner sets the database
 * type first, then the organisation config list. It then derives the registration flag from four
 * inputs: the attachment path, the Unit row for app.orgid, the number of organisation configs and
 * the total user count.
 */
package com.dradavik;

import com.dradavik.bean.account.Unit;
import com.dradavik.bean.sys.SysOrgConfig;
import com.dradavik.service.account.AccountService;
import com.dradavik.service.account.UnitService;
import com.dradavik.service.sys.SysOrgConfigService;
import com.dradavik.unit.dbunit.DBInfoTools;

import java.util.List;

import javax.sql.DataSource;

import org.core136.common.SysRunConfig;
import org.core136.common.utils.SysTools;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
// tk mappers; the @Mapper interfaces nested in DBInfoTools are found by the starter's own @Mapper scan
@MapperScan(basePackages = "com.dradavik.mapper")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * The bean name lets transactional code select this manager by qualifier. It wraps the
     * DataSource that Spring Boot injects.
     */
    @Bean(name = "generalTM")
    public DataSourceTransactionManager generalTM(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * 启动时填充运行配置：数据库类型、机构配置与授权状态
     */
    @Bean
    public CommandLineRunner sysRunConfigLoader(DBInfoTools dbInfoTools, SysOrgConfigService sysOrgConfigService, UnitService unitService,
                                                AccountService accountService, @Value("${app.attachpath}") String attachpath, @Value("${app.orgid}") String orgid) {
        return args -> {
            SysRunConfig.setDbType(dbInfoTools.getDbType());
            List<SysOrgConfig> sysOrgConfigList = sysOrgConfigService.getAllOrgConfig();
            SysRunConfig.setSysOrgConfigList(sysOrgConfigList);
            Unit unit = new Unit();
            unit.setOrgId(orgid);
            // The Unit built above carries only the orgId from app.orgid and serves as the lookup
            // example. The variable is then replaced by whatever the service returns.
            unit = unitService.selectOne(unit);
            SysRunConfig.setIsRegist(SysTools.isRegist(attachpath, unit, sysOrgConfigList.size(), accountService.getAllUserCount()));
        };
    }
}
