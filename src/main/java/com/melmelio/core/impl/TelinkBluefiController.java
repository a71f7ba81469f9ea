/*
 * Telink Bluefi controller that adds nothing to TelinkMeshController.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

/**
 * Telink Bluefi Controller
 *
 */
public class TelinkBluefiController extends TelinkMeshController {

	public TelinkBluefiController(Device device) {
		super(device);
	}

}
