/*
 * Supplies callers the one shared CacheStore.INSTANCE, whatever Application is passed.
 */
package app.provider;

import android.app.Application;

public final class CacheModule {
    public static CacheStore provideCache(Application context) {
        return CacheStore.INSTANCE;
    }
}
