/*
 * Concrete mesh firmware update service that adds nothing to MeshOTAServiceBase.
 */
package com.melmelio.smart.control.ota;

public class MeshOTAService extends MeshOTAServiceBase {}
