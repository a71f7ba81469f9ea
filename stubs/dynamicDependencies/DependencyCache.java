package dynamicDependencies;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the dynamicDependencies service locator. The optional modules are not in this
 * build, so get() reports them absent (null), matching the BuildConfig flags that keep them off.
 * An implementation can be registered (e.g. by a test) and is then returned by get().
 */
public class DependencyCache {

    private static final Map<DependencyKey, Object> modules = new EnumMap<>(DependencyKey.class);

    private DependencyCache() {
    }

    /** The registered implementation for key, or null when the module is absent. */
    public static synchronized Object get(DependencyKey key) {
        return modules.get(key);
    }

    /** Registers (or with null, removes) the implementation for key. */
    public static synchronized void register(DependencyKey key, Object implementation) {
        if (implementation == null) {
            modules.remove(key);
        } else {
            modules.put(key, implementation);
        }
    }
}
