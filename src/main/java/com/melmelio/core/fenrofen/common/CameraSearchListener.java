/*
 * Callback set for a camera search: progress, each detected camera, and completion.
 */
package com.melmelio.core.fenrofen.common;

import com.fenrofen.sdk.bean.CameraInfo;

public interface CameraSearchListener {
	public void onCameraSearchFinished();
	public void onRefreshProgress(int progress);
	public void onCameraSearchDetected(CameraInfo cameraInfo);
	
}
