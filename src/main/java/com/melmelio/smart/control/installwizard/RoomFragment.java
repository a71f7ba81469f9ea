/*
 * Lets the user pick the room for a device in the wizard: either an existing room read from the
 * "rooms" table, or a new room typed into a text field or seeded from a list of suggested names.
 * Two instances of the inner adapter share the fragment's mNewRoom flag, the room field and the
 * wizard activity. Binding the preselected row, or clicking any row, sets the activity's room type
 * and writes "room" into its values, plus "roomUuid" when the room already exists. Typing passes
 * the name to the activity and, in new-room mode, enables the activity's next button only if the
 * name is free. Views are looked up in onViewCreated before onActivityCreated builds the adapters
 * and calls requery.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomFragment extends Fragment implements TextWatcher {
    public static int LAYOUT_ID = R.layout.wizard_room;

    private DeviceWizardActivity mDeviceWizardActivity;
    private Adapter mRoomsAdapter;
    private Adapter mSuggestionsAdapter;
    private RecyclerView mRecyclerViewRooms, mRecyclerViewSuggestions;

    private TextInputLayout mRoomInputLayout;
    private EditText mRoom;
    private Button mNext;

    /* indicate whether user is adding a new room or selecting an existing one */
    private boolean mNewRoom = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DeviceWizardActivity; any other host makes this cast throw
        // ClassCastException.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoomInputLayout = view.findViewById(R.id.room_input_layout);
        mRoom = view.findViewById(R.id.room);
        mRecyclerViewRooms = view.findViewById(R.id.rooms);
        mRecyclerViewSuggestions = view.findViewById(R.id.suggestions);
        // The next button belongs to the activity's layout, not this fragment's view, so it is
        // looked up on the activity.
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adapters are built here, after onViewCreated, because the Adapter constructor reads
        // mRoom's key listener and would fail on a null mRoom.
        mRoomsAdapter = new Adapter(getActivity());
        mSuggestionsAdapter = new Adapter(getActivity());

        // Registered here and removed in onDestroyView, so the field stops calling back into this
        // fragment once its view is gone.
        mRoom.addTextChangedListener(this);

        mRecyclerViewRooms.setHasFixedSize(true);
        mRecyclerViewRooms.setNestedScrollingEnabled(false);
        // A span count of 1 lays the rooms out as a single column; the suggestions list below uses
        // the same setup.
        mRecyclerViewRooms.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewRooms.setAdapter(mRoomsAdapter);

        mRecyclerViewSuggestions.setHasFixedSize(true);
        mRecyclerViewSuggestions.setNestedScrollingEnabled(false);
        mRecyclerViewSuggestions.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewSuggestions.setAdapter(mSuggestionsAdapter);

        requery();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoom.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Validation uses the whole current text rather than the changed span s.
        final String roomName = mRoom.getText().toString();
        mDeviceWizardActivity.updateCustomRoomName(mRoom.getText().toString());
        // Checks run only while this is the wizard's current page and the field is non-empty; an
        // empty field leaves the button and error as they were. For example, in new-room mode a
        // name RoomUtils reports as taken disables next and shows the error, while in
        // existing-room mode next is always enabled.
        if (mDeviceWizardActivity.getCurrentFragment() instanceof RoomFragment && !roomName.isEmpty()) {
            if (mNewRoom && !RoomUtils.isFreeRoomName(getContext(), roomName)) {
                mNext.setEnabled(false);
                mRoomInputLayout.setError(getString(R.string.room_already_exists, roomName));
            } else {
                mNext.setEnabled(true);
                mRoomInputLayout.setError(null);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Copies the resource array into a list in its original order; requery numbers the
     * suggestions' room types from this order.
     */
    private List<String> getRoomSuggestions() {
        final List<String> roomSuggestions = new ArrayList<>();
        roomSuggestions.addAll(Arrays.asList(getResources().getStringArray(R.array.room_suggestions)));
        return roomSuggestions;
    }

    private void requery() {
        // Both lists are cleared first so that calling requery again does not duplicate rows.
        mRoomsAdapter.clear();
        mSuggestionsAdapter.clear();

        final String[] columns = {
                "uuid",
                "displayName",
                "image",
                "address",
                "type"
        };

        DatabaseHelper db = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Rooms are sorted case-insensitively by display name, and row 0 of that order is the one
        // preselected below.
        Cursor cursor = db.query("rooms", columns, null, null, "displayName COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String strAddress = cursor.getString(cursor.getColumnIndex("address"));
            // The address is stored as text: null becomes 0, and a non-numeric string makes
            // parseInt throw NumberFormatException.
            int address = strAddress != null ? Integer.parseInt(strAddress) : 0;
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            GroupItem groupItem = new GroupItem(uuid, name, image, address, type);
            // Rows whose type is 0 are read but not listed.
            if(groupItem.type != 0) {
                mRoomsAdapter.add(groupItem);
            }

        }
        cursor.close();
        db.close();

        // Suggestions are offered only while fewer than 32 rooms were listed; otherwise the
        // suggestion list stays empty.
        if (mRoomsAdapter.getItemCount() < 32) {
            // Suggestions get a null uuid, which marks them as new rooms, and types 1, 2, 3… in
            // array order, so the third suggestion gets type 3.
            int i = 1;
            for (String room : getRoomSuggestions()) {
                mSuggestionsAdapter.add(new GroupItem(null, room, null, 0, i++));
            }
        }

        // With no rooms the page starts in new-room mode with the first suggestion selected;
        // otherwise the first existing room is selected and mNewRoom stays false. setPosition only
        // records the index, which takes effect when the rows are bound after add's
        // notifyDataSetChanged.
        if (mRoomsAdapter.getItemCount() == 0) {
            mNewRoom = true;
            mSuggestionsAdapter.setPosition(0);
        } else {
            mRoomsAdapter.setPosition(0);
        }
    }

    /**
     * One class serves both lists. mPosition is the selected row in this list (-1 for none), and
     * oldItemView is the row view this list last highlighted, which the next click resets to the
     * window background.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<GroupItem> mItems;
        private int mPosition;
        private KeyListener mKeyListener;
        private View oldItemView;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<GroupItem>();
            mPosition = -1;
            // Keeps the field's original key listener so editing can be restored after
            // setKeyListener(null) has made the field read-only for an existing room.
            mKeyListener = mRoom.getKeyListener();
        }

        public void add(GroupItem item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public GroupItem getItem(int position) {
            return mItems.get(position);
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.list_item_room, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A non-recyclable holder is not reused for other positions, so the background and
            // click listener set here stay with this row.
            holder.setIsRecyclable(false);

            final GroupItem item = mItems.get(position);

            // A row counts as selected only if it is the recorded position and its kind matches
            // the mode: a suggestion (null uuid) in new-room mode, an existing room otherwise. For
            // example, after an existing room is clicked, the suggestions list's remembered
            // position no longer highlights when rebound.
            if (position == mPosition && (item.uuid == null) == mNewRoom) {

                ((DeviceWizardActivity) getActivity()).setRoomType(item.type);

                // roomUuid is removed for a new room, so a uuid from an earlier existing-room
                // choice does not carry over.
                if (item.uuid != null) {
                    ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                } else {
                    ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                }
                ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);

                holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));

                // Remembered so that the first click can reset this preselected highlight.
                oldItemView = holder.itemView;
                // In new-room mode the suggestion's name is put into the field with the cursor at
                // the end and editing enabled. The setText call also fires onTextChanged and its
                // free-name check.
                if (mNewRoom) {
                    mRoom.setText(item.displayName);
                    mRoom.setSelection(mRoom.getText().length());
                    mRoom.setKeyListener(mKeyListener);
                } else {
                    mRoom.setKeyListener(null);
                }
            }

            // Suggestions show the add icon. Existing rooms show their own image URI if one is
            // set, otherwise the cover image for their room type.
            if (item.uuid == null) {
                holder.imageView.setImageResource(android.R.drawable.ic_menu_add);
            } else {
                if (item.image != null) {
                    holder.imageView.setImageURI(Uri.parse(item.image));
                } else {
                    final RoomUtils.ROOM_TYPE roomType = RoomUtils.ROOM_TYPE.getRoomTypeEnumByTypeId(item.type);
                    holder.imageView.setImageResource(roomType.getCoverImageResId());
                }
            }
            holder.textView.setText(item.displayName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode follows the kind of row clicked, and the other list is then redrawn
                    // so its highlight is rechecked against the new mode. A suggestion drops
                    // roomUuid, unlocks and focuses the field and fills it, which runs the name
                    // check. An existing room enables next, clears any error, stores its uuid and
                    // locks the field.
                    mNewRoom = (item.uuid == null);
                    ((DeviceWizardActivity) getActivity()).setRoomType(item.type);
                    if (mNewRoom) {
                        mRoomsAdapter.notifyDataSetChanged();
                        ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                        mRoom.setEnabled(true);
                        mRoom.requestFocus();
                        mRoom.setText(item.displayName);
                        mRoom.setSelection(mRoom.getText().length());
                        mRoom.setKeyListener(mKeyListener);
                    } else {
                        mSuggestionsAdapter.notifyDataSetChanged();
                        mNext.setEnabled(true);
                        mRoomInputLayout.setError(null);
                        ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                        mRoom.setEnabled(false);
                        mRoom.setKeyListener(null);
                    }

                    ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);

                    // Only this list's previous highlight is reset here; the other list's rows
                    // were redrawn by the notifyDataSetChanged call above.
                    if (oldItemView != null) {
                        oldItemView.setBackgroundColor(getResources().getColor(R.color.window_background));
                    }
                    if ((item.uuid == null) == mNewRoom) {
                        holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));
                    }

                    oldItemView = holder.itemView;
                    // Uses the holder's current adapter position rather than the position captured
                    // when it was bound.
                    mPosition = holder.getAdapterPosition();
                }
            });

            // hide the selection checkbox
            holder.checkBox.setVisibility(View.GONE);

            // Suggestions have no device count. Existing rooms show the count from RoomUtils,
            // formatted through the plural resource.
            if (item.uuid == null) {
                holder.textDevices.setVisibility(View.GONE);
            } else {
                final int count = RoomUtils.getNumberOfDevicesInRoom(getActivity(), item, true);
                holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, count, count));
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Caches the image, name, device-count and checkbox views of one list_item_room row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView textDevices;
        CheckBox checkBox;

        ViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.image_view);
            textView = v.findViewById(R.id.text_view);
            checkBox = v.findViewById(R.id.check_box);
            textDevices = v.findViewById(R.id.text_devices);
        }
    }
}
