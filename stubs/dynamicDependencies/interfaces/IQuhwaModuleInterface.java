package dynamicDependencies.interfaces;

/**
 * Stand-in for the optional Quhwa (video door phone) module's interface (the module is not part of
 * this build).
 */
public interface IQuhwaModuleInterface {

    void callGatewareAction(String href, String payload);
}
