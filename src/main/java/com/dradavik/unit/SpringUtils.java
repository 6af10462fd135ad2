/*
 * Spring passes the context to setApplicationContext when it creates this component, and the
 * static getter then returns it to any caller. Until that happens, the getter returns null.
 */
package com.dradavik.unit;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非Spring管理的类取得Bean
 */
@Component
public class SpringUtils implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A static field is written from an instance method, so if several contexts create this
        // bean, the last one wins.
        SpringUtils.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
