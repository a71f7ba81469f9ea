/*
 * Base for Fenrofen camera descriptors, plus a static registry from product TP strings to
 * descriptors. Each subclass instance, when constructed, marks itself as resettable from the app
 * with properties available offline, declares the shared camera property keys and registers itself
 * under every value getTPValue returns. Lookups through getDeviceDescriptorByTP and isSupported
 * therefore see a TP only after some descriptor declaring it has been constructed.
 */
package com.melmelio.core.model.devices;

import java.util.HashMap;
import java.util.Map;

public abstract class FenrofenDescriptor extends DeviceDescriptor {
    /**
     * Shared by all subclasses and filled only by the constructor; if two descriptors claim the
     * same TP, the one constructed last wins, because HashMap.put replaces the earlier value.
     */
    public static Map<String, FenrofenDescriptor> productTPToDescriptorMap= new HashMap<>();

    /**
     * Returns null when no constructed descriptor registered the TP, so callers need isSupported
     * first or a null check.
     */
    public static FenrofenDescriptor getDeviceDescriptorByTP(String productTP) {
        return productTPToDescriptorMap.get(productTP);
    }

    public static boolean isSupported(String productTP) {
        return productTPToDescriptorMap.containsKey(productTP);

    }

    /**
     * Takes no Context, unlike the getFriendlyName(Context) that other descriptors override.
     */
    public abstract String getFriendlyName();

    public FenrofenDescriptor() {
        isFenrofenDevice = true;
        canBeResetFromApp = true;
        hasPropertiesOffline = true;

        properties.add("friendly_name");
        properties.add("fenrofen_camera_params");
        properties.add("fenrofen_camera_standby_allowed");
        properties.add("fenrofen_camera_schedule_allowed");
        properties.add("fenrofen_camera_sound_detection_allowed");
        properties.add("fenrofen_camera_alarm_detection");
        properties.add("fenrofen_camera_sleep_time");
        properties.add("fenrofen_get_video_surface_view");
        properties.add("fenrofen_camera_preview_voice");
        properties.add("fenrofen_camera_playback_voice");
        properties.add("fenrofen_camera_talk_voice");
        properties.add("fenrofen_camera_voice");
        properties.add("fenrofen_camera_mute_micro");
        properties.add("fenrofen_camera_get_playback_by_time");
        properties.add("fenrofen_camera_get_playback_by_time_related_alarms");
        properties.add("fenrofen_camera_delete_alarms");
        properties.add("fenrofen_camera_cancel_get_playback_by_time");
        properties.add("fenrofen_camera_mode");
        properties.add("fenrofen_camera_start_stop_preview");
        properties.add("fenrofen_camera_start_stop_preview2");
        properties.add("fenrofen_camera_stop");
        properties.add("fenrofen_camera_sleep_mode");
        properties.add("fenrofen_camera_start_playback_sd");
        properties.add("fenrofen_camera_start2_playback_sd");
        properties.add("fenrofen_camera_stop_playback_sd");
        properties.add("fenrofen_camera_seek_playback_sd");
        properties.add("fenrofen_camera_pause_playback_sd");
        properties.add("fenrofen_camera_resume_playback_sd");
        properties.add("fenrofen_camera_start_voice_talk");
        properties.add("fenrofen_camera_stop_sending_voice");
        properties.add("fenrofen_camera_start_voice_talk_for_bell");
        properties.add("fenrofen_camera_preview_snapshoot");
        properties.add("fenrofen_camera_start_preview_rec");
        properties.add("fenrofen_camera_stop_preview_rec");
        properties.add("fenrofen_camera_playback_snapshoot");
        properties.add("fenrofen_camera_start_playback_rec");
        properties.add("fenrofen_camera_stop_playback_rec");
        properties.add("fenrofen_camera_get_sd_card_info");
        properties.add("fenrofen_camera_format_sd_card");
        properties.add("fenrofen_camera_get_formating_percentage");
        properties.add("fenrofen_camera_start_move");
        properties.add("fenrofen_camera_stop_move");
        properties.add("fenrofen_camera_move_scaled");
        properties.add("fenrofen_camera_zoom");

        // getTPValue runs in the subclass while this constructor is still running, before the
        // subclass's field initializers and constructor body, so its result must not depend on
        // state set there; a constant array works.
        for (String tp: getTPValue()) {
            productTPToDescriptorMap.put(tp,this);
        }

        // These properties are available even if the device is not connected
        mPropertiesLessConnection.add("fenrofen_camera_alarm_detection");
        mPropertiesLessConnection.add("fenrofen_get_video_surface_view");
        mPropertiesLessConnection.add("fenrofen_camera_params");
        mPropertiesLessConnection.add("fenrofen_camera_delete_alarms");

    }

    /**
     * Must not return null, since the constructor iterates over the result; each element becomes a
     * key pointing at this instance.
     */
    public abstract String[] getTPValue();

    /**
     * False unless a subclass or other code sets it; isDoorbell only reports it.
     */
    public boolean mIsDoorbell = false;

    public boolean isDoorbell() {
        return mIsDoorbell;
    }
}
