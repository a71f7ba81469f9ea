/*
 * Checks a door sensor's history as the cloud keeps it. The sensor is provisioned closed with a
 * battery charge, then reports open, closed and open, then a new battery charge. Its row on the
 * home screen shows the open label, and clicking the row opens the history screen. That screen
 * shows the same current state and lists exactly three entries.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.GatewareHome.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.devices.SensorDoor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J10: a door sensor on the gateway and its history kept by the cloud behind the gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorJobTest extends GatewareHome.JobTest {

    @Test
    public void historyOfADoorSensorOpensFromItsRowWithItsCurrentState() throws Exception {
        String id = GatewareHome.newDeviceId("L4HSensor");
        GatewareHome.provision(id, SensorDoor.MODEL_NAME, "Front door", "Hall", new JSONObject()
                .put("door", new JSONObject().put("openState", "Closed"))
                .put("battery", new JSONObject().put("charge", 80)));
        SmartControlActivity home = home();
        // opened, closed, opened again: the cloud keeps what the sensor reported
        for (String state : new String[]{"Open", "Closed", "Open"}) {
            // The last report is Open, so Open is the state the row and the history screen must
            // show.
            GatewareHome.deviceReports(id, "door", new JSONObject().put("openState", state));
        }
        // and its battery, which is no change of the door
        GatewareHome.deviceReports(id, "battery", new JSONObject().put("charge", 70));

        ListView list = GatewareHome.sensors(home);
        int position = GatewareHome.sensorRow(list);
        // The adapter builds the row view directly, so its label can be read without laying out
        // the list.
        View row = list.getAdapter().getView(position, null, list);
        String open = home.getString(R.string.sensor_door_open_label);
        assertEquals(open, ((TextView) row.findViewById(R.id.sensor_state_label)).getText().toString());
        // performItemClick returns true only when an item click listener was called.
        assertTrue(list.performItemClick(row, position, position));
        Intent history = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());

        HistoryActivity activity = GatewareHome.open(HistoryActivity.class, history);
        // Lets the history request to the cloud finish before the screen is read.
        idle();

        assertFalse(activity.isFinishing());
        TextView state = activity.findViewById(R.id.current_state);
        assertEquals(open, state.getText().toString());
        RecyclerView entries = activity.findViewById(R.id.items_list);
        // Three entries: one for each door report; neither the battery report nor the provisioned
        // Closed state adds one.
        assertEquals(3, entries.getAdapter().getItemCount());
    }
}
