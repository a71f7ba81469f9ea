package dynamicDependencies.interfaces;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the optional Flutter module's interface (the module is not part of this build).
 */
public interface IFlutterModuleInterface {

    void setParseSessionToken(String token);

    /** True when the module handled the click on this device. */
    boolean onDeviceListItemClick(FragmentActivity activity, String modelName, String uuid);
}
