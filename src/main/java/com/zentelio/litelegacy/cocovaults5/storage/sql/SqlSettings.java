package com.zentelio.litelegacy.cocovaults5.storage.sql;

/** Connection values of one MySQL / MariaDB driver section; compared on reload. */
public record SqlSettings(String host, int port, String database, String user, String password,
                          int poolSize, long maxLifetime, long connectionTimeout, String tablePrefix,
                          String properties) {
}
