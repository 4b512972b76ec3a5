// Replaces the maker's test engine library, which cannot be had: lists kept in Redis, through the
// Jedis client.
package com.draralio.testengine.service;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import redis.clients.jedis.JedisPooled;

/**
 * Every agent gets this bean, but only a cloud agent's inspection logs use Redis, so the client
 * is made on first use: an agent without a Redis server starts all the same.
 */
@Log4j2
@Service
public class RedisService {
  private final String redisUrl;
  private volatile JedisPooled client;

  public RedisService(@Value("${testengine.redisUrl:redis://localhost:6379}") String redisUrl) {
    this.redisUrl = redisUrl;
  }

  public List<String> readList(String key) {
    return client().lrange(key, 0, -1);
  }

  /**
   * Appends the value and keeps the list for ttl hours after its last write.
   */
  public void writeToList(String key, String value, Long ttl) {
    JedisPooled jedis = client();
    jedis.rpush(key, value);
    if (ttl != null) {
      jedis.expire(key, TimeUnit.HOURS.toSeconds(ttl));
    }
  }

  /**
   * True when the list existed and was removed.
   */
  public boolean deleteList(String key) {
    return client().del(key) > 0;
  }

  private JedisPooled client() {
    if (client == null) {
      synchronized (this) {
        if (client == null) {
          log.info("Connecting to Redis at {}", redisUrl);
          client = new JedisPooled(URI.create(redisUrl));
        }
      }
    }
    return client;
  }
}
