/*
 * Builds firmware descriptors from five parallel resource arrays and picks the one that fits a
 * device. get(Context) pairs the arrays entry by entry up to the shortest of them, and resolves
 * each release note key through a static cache. get(Context, Device) scans that result in order
 * and returns the first match. compare orders dotted version strings part by part as integers.
 */
package com.melmelio.smart.control.ota;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

import java.util.HashMap;
import java.util.Map;

public class FirmwareInfo {
	public final int resId;
	public final String modelName;
	public final String version;
	public final String releaseNote;
    public final String hardwareVersion;

    private FirmwareInfo(int resId, String modelName, String version, String releaseNote, String hardwareVersion) {
        this.resId = resId;
        this.modelName = modelName;
        this.version = version;
        this.releaseNote = releaseNote;
        this.hardwareVersion = hardwareVersion;
	}
	
	/**
	 * Returns the first match in resource-array order, or null. RCU devices need both the hardware
	 * version and the model name to be equal. Other devices match on the exact model name or, for
	 * legacy plugs, on the model's last three characters appearing anywhere in the firmware model
	 * name.
	 */
	public static FirmwareInfo get(Context ctx, Device device) {
		FirmwareInfo[] infos = FirmwareInfo.get(ctx);
		for (FirmwareInfo firmware : infos) {
            if (DeviceUtils.isRCUDevice(device)) {
				String modelName = firmware.modelName;
				if (firmware.hardwareVersion.equals(device.hardwareVersion)
						&& modelName.equals(device.modelName)) {
                    return firmware;
                }
            } else {
				if (firmware.modelName.equals(device.modelName)) {
                    return firmware;
                } else if (DeviceUtils.isPlugLegacy(device.modelName)) {
                    // Takes the last three characters, so "ABCDE" gives "CDE"; a model name
                    // shorter than three characters makes substring throw.
                    final String endDeviceName = device.modelName.substring(device.modelName.length() - 3, device.modelName.length());
					if (firmware.modelName.contains(endDeviceName)) {
                        return firmware;
                    }
                }
            }
		}
		return null;
	}

    /**
     * Maps a note resource key to its resolved text; it is shared by every call, created lazily
     * and never cleared.
     */
    private static Map<String, String> mTrads;

	public static FirmwareInfo[] get(Context ctx) {
		if (mTrads == null) {
			mTrads = new HashMap<>();
		}
		Resources res = ctx.getResources();
		TypedArray resIds = res.obtainTypedArray(R.array.firmware_res_ids);
		String[] modelNames = res.getStringArray(R.array.firmware_model_names);
		String[] versions = res.getStringArray(R.array.firmware_versions);
		String[] notes = res.getStringArray(R.array.firmware_release_notes);
        String[] hardwareVersions = res.getStringArray(R.array.hardware_versions);

        // Arrays of unequal length are cut to the shortest: with 4 model names and 3 versions,
        // only 3 entries are built.
        int count = min(resIds.length(), modelNames.length, versions.length, notes.length , hardwareVersions.length);
		FirmwareInfo[] infos = new FirmwareInfo[count];
		for (int i = 0; i < count; i++) {
			String note;
			// Notes hold keys resolved through StringUtils; the cache keeps each key from being
			// resolved twice.
			if (mTrads.containsKey(notes[i])) {
				note = mTrads.get(notes[i]);
			} else {
				note = StringUtils.getResString(ctx, notes[i]);
				mTrads.put(notes[i], note);
			}
            // getResourceId falls back to 0 when an entry is not a resource reference.
            infos[i] = new FirmwareInfo(resIds.getResourceId(i, 0), modelNames[i], versions[i], note , hardwareVersions[i]);
		}

		// Recycled only after the last getResourceId call, since the TypedArray cannot be read
		// once recycled.
		resIds.recycle();
		return infos;
	}

	/**
	 * Returns Integer.MAX_VALUE when called with no arguments.
	 */
	private static int min(int... numbers) {
		int min = Integer.MAX_VALUE;
		for (int number : numbers) {
			min = Math.min(min, number);
		}
		return min;
	}
	
	/**
	 * Compares two string which represents version (ie: 1.0, 2.0, 4.1)
	 * 
	 * @param version1
	 * @param version2
	 * @return 1 if version1 is greater than version2, -1 if version1 is lower than version2, 0 if version1 is equal to version2
	 */
	public static int compare(String version1, String version2) {
		
		// A null on either side counts as equal instead of failing.
		if (version2 == null || version1 == null) {
			return 0;
		}
		
		String[] version1Split = version1.split("\\.");
		String[] version2Split = version2.split("\\.");
		
		// Walks the longer split, and a missing or non-numeric part counts as 0, so "1.0" equals
		// "1" and "1.a" equals "1.0". Parts compare as integers, so "1.10" is above "1.9".
		for (int i = 0 ; i < Math.max(version1Split.length, version2Split.length) ; i++) {
			
			int version1Int = 0;
			try {
				version1Int = Integer.parseInt(version1Split[i]);
			} catch (NumberFormatException e) {
				//Ignore  
			} catch (IndexOutOfBoundsException e) {
				//Ignore  
			}
			
			int version2Int = 0;
			try {
				version2Int = Integer.parseInt(version2Split[i]);
			} catch (NumberFormatException e) {
				//Ignore  
			} catch (IndexOutOfBoundsException e) {
				//Ignore  
			}
			
			// The first differing part decides, and later parts are not read.
			if (version1Int < version2Int) {
				return -1;
			} else if (version1Int > version2Int) {
				return 1;
			}
		}
		return 0;
	}
	
}
