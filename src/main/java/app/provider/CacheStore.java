package app.provider;

/**
 * The one cache store of the app, handed out by CacheModule.
 */
public final class CacheStore {
    public static final CacheStore INSTANCE = new CacheStore();

    private CacheStore() {
    }
}
