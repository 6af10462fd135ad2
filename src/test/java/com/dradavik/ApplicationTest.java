/*
 * Boots the full Spring Boot context and checks that SysRunConfig reports MYSQL as the database
 * type.
 */
package com.dradavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.core136.common.SysRunConfig;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ApplicationTest {

    @Test
    void startsAgainstTheServers() {
        assertEquals("MYSQL", SysRunConfig.getDbType());
    }
}
