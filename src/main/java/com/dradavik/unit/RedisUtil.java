/*
 * Thin Spring component over the injected RedisTemplate for reading and deleting single keys.
 */
package com.dradavik.unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis操作工具
 */
@Component
public class RedisUtil {
    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    public Object get(String key) {
        // Returns null when the key is absent.
        return redisTemplate.opsForValue().get(key);
    }

    public void del(String key) {
        redisTemplate.delete(key);
    }
}
