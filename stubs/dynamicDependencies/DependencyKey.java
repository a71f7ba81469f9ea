package dynamicDependencies;

/**
 * Stand-in for the dynamicDependencies module keys (the optional Flutter and Quhwa modules, which
 * are not part of this build).
 */
public enum DependencyKey {
    FLUTTER_MODULE,
    QUHWA_MODULE
}
