package com.melmelio.smart.control.ota;

/**
 * How a firmware update is delivered; passed as a Serializable extra to GenericOTAFragmentBase,
 * which starts the matching service.
 */
public enum EOTAType {
    /** Mesh update through MeshOTAService */
    MESH,
    /** Nordic DFU through DfuService */
    NORDIC_DFU,
    /** Plug update through RevogiService */
    PLUG
}
