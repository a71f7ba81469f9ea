/*
 * Base for mesh descriptors that flags each instance as a mesh device and a possible mesh entry
 * point.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.util.ByteUtils;

public abstract class MeshDevice extends DeviceDescriptor {

    Integer productIdAsInteger;

    @Override
    public Integer getProductIdAsInteger() {
        return productIdAsInteger;
    }

    public MeshDevice() {
        isMeshDevice = true;
        isElligibleForMeshEntryPoint = true;
        // Calls the subclass's getProductId during construction, so it must already return at
        // least two bytes; the plug bridges shown return a static final array. The instance is
        // then registered under the resulting Integer.
        productIdAsInteger = ByteUtils.bytesToInt(getProductId()[0], getProductId()[1]);
        productIdToDescriptorMap.put(productIdAsInteger, this);
    }
}
