package com.zentelio.litelegacy.cocovaults5.storage.redis;

/** Connection values of the Redis driver section; compared on reload. */
public record RedisSettings(String host, int port, String user, String password, int database,
                            int poolSize, int timeout, boolean ssl, String keyPrefix) {
}
