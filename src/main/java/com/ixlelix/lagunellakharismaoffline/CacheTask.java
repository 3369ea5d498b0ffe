package com.ixlelix.lagunellakharismaoffline;

/**
 * Type of Audio485432.cacheTask, which is only ever cleared.
 */
final class CacheTask {
}
