/*
 * Reads facts about the configured DataSource: product version, a fixed type token and the current
 * catalog. Each of these borrows one connection, closed by try-with-resources, and on SQLException
 * prints the trace and returns the empty initial value. getDbPath instead uses the run
 * configuration's type to choose between two nested MyBatis mappers, each with a single select.
 */
package com.dradavik.unit.dbunit;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.core136.common.SysRunConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据库信息管理工具
 */
@Service
public class DBInfoTools {
    @Autowired
    private DataSource dataSource;
    @Autowired
    private SysMapper sysMapper;
    @Autowired
    private SysOracleMapper sysOracleMapper;

    /**
     * 获取数据库版本信息
     */
    public String getDbVersion() {
        String version = "";
        // try-with-resources closes the connection on both the return and the exception path.
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            version = metaData.getDatabaseProductVersion();
            return version;
        } catch (SQLException e) {
            e.printStackTrace();
            return version;
        }
    }

    /**
     * 获取数据库的类型
     */
    public String getDbType() {
        String dbType = "";
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData dbmd = connection.getMetaData();
            String dataBaseType = dbmd.getDatabaseProductName();
            // Maps exact product names to tokens; any name not listed yields "OTHER".
            if ("Microsoft SQL Server".equals(dataBaseType)) {
                dbType = "SQLSERVER";
            } else if ("HSQL Database Engine".equals(dataBaseType)) {
                dbType = "HSQL";
            } else if ("MySQL".equals(dataBaseType)) {
                dbType = "MYSQL";
            } else if ("Oracle".equals(dataBaseType)) {
                dbType = "ORACLE";
            } else {
                dbType = "OTHER";
            }
            return dbType;
        } catch (SQLException e) {
            e.printStackTrace();
            return dbType;
        }
    }

    /**
     * 获取数据库实例名称
     */
    public String getDbName() {
        String dbName = "";
        try (Connection connection = dataSource.getConnection()) {
            // The JDBC catalog is returned as reported, and the driver may report null.
            dbName = connection.getCatalog();
            return dbName;
        } catch (SQLException e) {
            e.printStackTrace();
            return dbName;
        }
    }

    /**
     * 数据库安装目录
     */
    public String getDbPath() {
        try {
            // The decision uses SysRunConfig's stored type, not getDbType() above; any value other
            // than "MYSQL" reaches the query on the last line.
            if(SysRunConfig.getDbType().equals("MYSQL")){
                return sysMapper.getDbPath();
            }
            if(SysRunConfig.getDbType().equals("ORACLE")){

            }
            return sysOracleMapper.getDbPath();
        } catch (Exception e) {
            // Any exception, including a failed query, yields this fixed text.
            return "中间件：[安装目录]/mycat/bin";
        }
    }

    @Mapper
    public interface SysMapper {
        /**
         * Reads MySQL's basedir system variable.
         */
        @Select("select @@basedir as basePath from dual")
        String getDbPath();
    }

    @Mapper
    public interface SysOracleMapper {
        /**
         * Reads the data file names of Oracle's SYSTEM tablespace from the dba_data_files
         * dictionary view.
         */
        @Select("select file_name as basePath,tablespace_name from dba_data_files where tablespace_name='SYSTEM'")
        String getDbPath();
    }
}
