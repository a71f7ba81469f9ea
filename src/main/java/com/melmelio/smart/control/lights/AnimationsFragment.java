/*
 * Offers colour-sequence animations, a smooth-transition switch and a candle-mode button for one
 * device or a group. onActivityCreated gathers the properties of every controlled device and uses
 * them to choose which presets and controls appear. Each choice is written to every controller,
 * and the property set depends on the kind of device: Wi-Fi, GatewareController or any other. The
 * switch shows the device's fade duration as read back through onRead, and its state sets the fade
 * (2000 or 0) sent with each sequence.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AnimationsFragment extends DeviceControlFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Exposes the layout resource, which is the same one onCreateView inflates.
     */
    public static final int LAYOUT_ID = R.layout.fragment_animations;

    /**
     * These fields are package-visible because AnimationsFragment_ViewBinding assigns them
     * directly during ButterKnife.bind.
     */
    @BindView(R.id.smooth_transition_switch) SwitchCompat smooth_transition_switch;
    @BindView(R.id.candle_mode_activation) Button candle_mode_activation;
    @BindView(R.id.sequences_layout) LinearLayout sequences_layout;

    @BindView(R.id.list_sequences) ListView list_sequences;

    private SequencesAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_animations, container, false);

        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<String> properties = new ArrayList<>();

        // Starts true and becomes false once any device offers a colour sequence without
        // color_sequence_preset_single_only; only then are the six single-colour presets listed.
        boolean singleOnly = true;
        for (final DeviceController controller : getControllers()) {
            List<String> p = controller.getDevice().getProperties();

            if ((p.contains("color_sequence_preset") || p.contains("color_sequence_colors"))
                    && singleOnly
                    && !p.contains("color_sequence_preset_single_only")) {
                singleOnly = false;
            }

            // The property lists are merged, so a feature appears when at least one device in the
            // group supports it.
            properties.addAll(p);
        }

        mAdapter = new SequencesAdapter(getActivity(), null);

        if (properties.contains("color_sequence_preset") || properties.contains("color_sequence_colors")) {
            if (!singleOnly) {
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
                mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
            }
            // The all-colours preset is added whenever sequences are supported, and it comes after
            // the single-colour ones when those are shown.
            mAdapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));
            if (properties.contains("color_sequence_fade_duration")) {
                smooth_transition_switch.setVisibility(View.VISIBLE);
            }
        } else {
            sequences_layout.setVisibility(View.GONE);
        }

        if (properties.contains("set_candle_mode")) {
            candle_mode_activation.setVisibility(View.VISIBLE);
        } else {
            candle_mode_activation.setVisibility(View.GONE);
        }

        smooth_transition_switch.setOnCheckedChangeListener(this);
        list_sequences.setAdapter(mAdapter);
        list_sequences.setOnItemClickListener(this);

        // Only controllers that are already connected are read here; the others are read in
        // onConnected when they connect.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                controller.read("color_sequence_fade_duration");
            }
        }

        candle_mode_activation.setOnClickListener(this);
    }

    @Override
    public void onConnected(@NonNull DeviceController controller) {
        super.onConnected(controller);

        controller.read("color_sequence_fade_duration");
    }

    @Override
    public void onRead(@NonNull DeviceController controller, @NonNull String property, Object... values) {
        super.onRead(controller, property, values);

        if ("color_sequence_fade_duration".equals(property)) {
            int fadeDuration = (int) values[0];
            // The listener is detached while the device value is applied, so that reflecting the
            // read does not fire onCheckedChanged and write it back.
            smooth_transition_switch.setOnCheckedChangeListener(null);
            smooth_transition_switch.setChecked(fadeDuration > 0);
            smooth_transition_switch.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The fade is written through a different property per device kind; for Wi-Fi and
        // GatewareController devices it goes with a null sequence value.
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().isWifiDevice()) {
                controller.write("color_sequence_preset", null, smooth_transition_switch.isChecked() ? 2000 : 0);
            } else if (controller instanceof GatewareController) {
                controller.write("color_sequence_colors", null, isChecked ? 2000 : 0);
            } else {
                controller.write("color_sequence_fade_duration", isChecked ? 2000 : 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Sequence sequence = mAdapter.getItem(position);
        // Only sequences whose colors are set are sent; the fade comes from the switch, 2000 when
        // it is on and 0 when it is off.
        if (sequence != null) {
            int fadeDuration = smooth_transition_switch.isChecked() ? 2000 : 0;

            for (DeviceController controller : getControllers()) {
                if (sequence.colors != null) {
                    if (controller.getDevice().isWifiDevice()) {
                        controller.write("color_sequence_preset", sequence.preset, fadeDuration);
                    } else if (controller instanceof GatewareController) {
                        controller.write("color_sequence_colors", sequence.colors, fadeDuration);
                    } else {
                        // For other devices the preset, the colours, an 8000 colour duration and
                        // the fade are written as four separate properties.
                        controller.write("color_sequence_preset", sequence.preset);
                        controller.write("color_sequence_colors", sequence.colors);
                        controller.write("color_sequence_color_duration", 8000);
                        controller.write("color_sequence_fade_duration", fadeDuration);
                    }

                    // [Analytics] Send an animation event
                    Bundle params = new Bundle();
                    params.putInt("Index", position);

                    // The event is logged inside the controller loop, so a group logs it once per
                    // controller.
                    FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Animation", params);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Candle mode is a write with no values, sent to every controller.
        if (v.getId() == R.id.candle_mode_activation) {
            for (DeviceController controller : getControllers()) {
                controller.write("set_candle_mode");
            }
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) { }

}
