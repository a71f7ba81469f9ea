package dynamicDependencies;

/**
 * Stand-in for the dynamicDependencies service locator. The optional modules are not in this
 * build, so get() reports them absent (null), matching the BuildConfig flags that keep them off.
 */
public class DependencyCache {

    private DependencyCache() {
    }

    /** The implementation for key: none, as no optional module is in this build. */
    public static Object get(DependencyKey key) {
        return null;
    }
}
