/*
 * Shows a tabbed dialog for choosing a light setting: a favorites grid read from the database, a
 * color and temperature picker, and, for lights that are not white-only, an optional list of fixed
 * color sequences. A choice is passed to the parent fragment through a cast to the matching
 * listener interface, and favorite and sequence choices also dismiss the dialog. Settings arrive
 * through instantiate, which writes static fields and copies them into the arguments. onCreate
 * reloads the fields from the arguments, and onCreateView configures the picker and tabs from
 * them.
 */
package com.melmelio.smart.control.lights;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.Collections;

public class SceneDialogFragment extends DialogFragment
		implements OnFavoriteClickListener,
		ColorTemperaturePicker.OnColorTemperatureChangeListener,
		OnSequenceClickListener,
		View.OnClickListener {
	public static int LAYOUT_ID = R.layout.dialog_fragment_scene;
	private ColorTemperaturePicker mColorTemperaturePicker;
	/**
	 * These fields are static and are reloaded from the arguments in onCreate. Every instance
	 * shares them, and the newest instantiate call overwrites them for any dialog still showing.
	 */
	private static boolean mTemperature;
	private static int mMode;
	private static int mLightMode;
	private static int mLastPage;
	private static boolean mDoDisplaySequenceTab = true;
	private static Object mScene;
	private static final int DEFAULT_TEMPERATURE = 80;
	private SwitchCompat mSmooth;

	/**
	 * Unlike the other overload, this leaves the sequence-tab flag as last set by the six-argument
	 * overload or onCreate, which starts as true.
	 */
	public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene) {
        mLastPage = lastPage;
        mLightMode = lightMode;
        mTemperature = temperature;
        mMode = mode;
        mScene = scene;
        // The arguments bundle mirrors the static fields so they survive recreation.
        Bundle args = createArgs();
        SceneDialogFragment fragment = new SceneDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene, boolean doDisplaySequenceTab) {
        mLastPage = lastPage;
        mLightMode = lightMode;
        mTemperature = temperature;
        mMode = mode;
        mScene = scene;
        mDoDisplaySequenceTab = doDisplaySequenceTab;
        Bundle args = createArgs();
        SceneDialogFragment fragment = new SceneDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * Only an Integer scene, stored as sceneTemperature, or a float[] scene, stored as sceneColor,
	 * goes into the bundle; any other scene, such as a Sequence, lives only in the static field.
	 */
	private static Bundle createArgs() {
		Bundle args = new Bundle();
		args.putInt("lastPage", mLastPage);
		args.putInt("lightMode", mLightMode);
		args.putBoolean("temperature", mTemperature);
		args.putInt("mode", mMode);
		args.putBoolean("doDisplaySequenceTab", mDoDisplaySequenceTab);
		if (mScene instanceof Integer)
			args.putInt("sceneTemperature", (Integer) mScene);
		else if (mScene instanceof float[])
			args.putFloatArray("sceneColor", (float[]) mScene);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The mode key marks arguments written by createArgs; if neither scene key is present,
		// mScene keeps its current static value.
		if (args != null && args.containsKey("mode")) {
			mLastPage = args.getInt("lastPage");
			mLightMode = args.getInt("lightMode");
			mTemperature = args.getBoolean("temperature");
			mMode = args.getInt("mode");
			mDoDisplaySequenceTab = args.getBoolean("doDisplaySequenceTab");
			if (args.containsKey("sceneTemperature"))
				mScene = args.getInt("sceneTemperature");
			else if (args.containsKey("sceneColor"))
				mScene = args.getFloatArray("sceneColor");
		}
		// Material dialog theme from API 21, Holo below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_NoActionBar);
		else
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LAYOUT_ID, container, false);
		TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
		mColorTemperaturePicker = (ColorTemperaturePicker) view.findViewById(R.id.color_temperature);
		mSmooth = (SwitchCompat) view.findViewById(R.id.smooth_transition_switch);

		tabHost.setup();
		TabHost.TabSpec tabSpecFavorite = tabHost.newTabSpec(getString(R.string.favorites));
		tabSpecFavorite.setContent(R.id.favorites);
		tabSpecFavorite.setIndicator(getString(R.string.favorites));
		setupFavorites(view);
		tabHost.addTab(tabSpecFavorite);
		// Each tab title is shrunk to size 11 after its tab is added, found as child 0, 1 or 2 of
		// the tab widget.
		View tabWidget = tabHost.getTabWidget().getChildAt(0);
		TextView text = (TextView) tabWidget.findViewById(android.R.id.title);
		text.setTextSize(11);

		TabHost.TabSpec tabSpecPalette = tabHost.newTabSpec(getString(R.string.palette));
		tabSpecPalette.setContent(R.id.palette);
		tabSpecPalette.setIndicator(getString(R.string.palette));

		mColorTemperaturePicker.setOnColorTemperatureChangeListener(this);
		// Light mode 0 is white only, 1 is color only
		if (mLightMode == 0) {
			mColorTemperaturePicker.setColorEnabled(false);
		} else if (mLightMode == 1) {
			mColorTemperaturePicker.setTemperatureEnabled(false, 0);
		}
		// This runs after the light mode checks, so a false temperature flag re-enables
		// temperature at DEFAULT_TEMPERATURE even for a color-only light.
		if (!mTemperature) {
			mColorTemperaturePicker.setTemperatureEnabled(true, DEFAULT_TEMPERATURE);
		}
		// Mode 0 needs an Integer scene and mode 1 an HSV float[] scene, or the casts throw; any
		// other mode starts on white.
		if (mMode == 0)
			mColorTemperaturePicker.setTemperature((Integer) mScene);
		else if (mMode == 1)
			mColorTemperaturePicker.setColor(Color.HSVToColor((float[]) mScene));
		else
			mColorTemperaturePicker.setColor(Color.WHITE);
		tabHost.addTab(tabSpecPalette);
		tabWidget = tabHost.getTabWidget().getChildAt(1);
		text = (TextView) tabWidget.findViewById(android.R.id.title);
		text.setTextSize(11);
		// The sequence tab needs the flag and a light that is not white-only; the smooth switch
		// starts on only for a Sequence scene with a 2000 fade, the value onSequenceClick writes.
		if (mDoDisplaySequenceTab && mLightMode != 0) {
			TabHost.TabSpec tabSpecSequence = tabHost.newTabSpec(getString(R.string.animation_title));
			tabSpecSequence.setContent(R.id.sequences);
			tabSpecSequence.setIndicator(getString(R.string.animation_title));
            view.findViewById(R.id.text).setVisibility(View.GONE);
            if (mScene instanceof Sequence)
                mSmooth.setChecked(((Sequence) mScene).fadeDuration == 2000);
			setupSequences(view);
			tabHost.addTab(tabSpecSequence);
			tabWidget = tabHost.getTabWidget().getChildAt(2);
			text = (TextView) tabWidget.findViewById(android.R.id.title);
			text.setTextSize(11);
		} else {
			// Without the tab, its content is hidden.
			view.findViewById(R.id.sequences).setVisibility(View.GONE);
		}

		// With no last page, mode 2 opens tab 2 and any other mode opens tab 0; otherwise the last
		// page is reopened, so 1 opens the palette.
		int tab = (mLastPage == -1 ? (mMode == 2 ? 2 : 0) : mLastPage);
        tabHost.setCurrentTab(tab);
		return view;
	}

	private void setupFavorites(View v) {
		final RecyclerView listView = (RecyclerView) v.findViewById(R.id.list_favorites);
		View emptyView = v.findViewById(android.R.id.empty);
		final FavoritesAdapter adapter = new FavoritesAdapter(this);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
		listView.setLayoutManager(layoutManager);
		// Favorites take one of the four columns, and any other item, such as a section header,
		// fills a whole row.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				int viewType = adapter.getItemViewType(position);
				if (viewType == R.id.view_type_favorite) {
					return 1;
				}
				return layoutManager.getSpanCount();
			}
		});
		listView.setHasFixedSize(true);
		listView.setAdapter(adapter);

		ArrayList<Favorite> favoritesColor = new ArrayList<>();
		ArrayList<Favorite> favoritesWhite = new ArrayList<>();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
		// Rows come ordered by light mode and name, then are split by lightMode; rows whose mode
		// is neither 0 nor 1 are dropped.
		Cursor cursor = dbHelper.query("favorites", new String[]{
				"_id",
				"uuid",
				"name",
				"lightMode",
				"whiteTemperature",
				"whiteBrightness",
				"color",
				"colorBrightness"
		}, null, null, "lightMode DESC, name COLLATE NOCASE ASC");
		while (cursor.moveToNext()) {
			Favorite favorite = new Favorite(
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("uuid")),
					cursor.getString(cursor.getColumnIndex("name")),
					cursor.getInt(cursor.getColumnIndex("lightMode")),
					cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
					cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
					cursor.getInt(cursor.getColumnIndex("color")),
					cursor.getInt(cursor.getColumnIndex("colorBrightness"))
			);
			switch (favorite.lightMode) {
				case 1: {
					favoritesColor.add(favorite);
					break;
				}
				case 0: {
					favoritesWhite.add(favorite);
					break;
				}
			}
		}
		// The cursor and helper are closed once every row has been read.
		cursor.close();
		dbHelper.close();
		// Each list is resorted by the ordering Favorite defines, which decides the final order
		// within a section.
		Collections.sort(favoritesColor);
		Collections.sort(favoritesWhite);

		// The color section appears unless the light is white-only, and the white section unless
		// it is color-only, each only when it holds favorites. Each section starts with its header.
		if (mLightMode != 0 && !favoritesColor.isEmpty()) {
			adapter.add(getString(R.string.color));
			for (Favorite favorite : favoritesColor) {
				adapter.add(favorite);
			}
		}

		if (mLightMode != 1 && !favoritesWhite.isEmpty()) {
			adapter.add(getString(R.string.white));
			for (Favorite favorite : favoritesWhite) {
				adapter.add(favorite);
			}
		}

		// The empty view shows only when neither section was added.
		emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	private void setupSequences(View v) {
		ListView listView = (ListView) v.findViewById(R.id.list_sequences);
		SequencesAdapter adapter = new SequencesAdapter(getContext(), this);
		// The list is fixed at these seven sequences and does not read the database.
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));
		listView.setAdapter(adapter);
	}

	@Override
	public void onFavoriteClick(Favorite favorite) {
		((OnFavoriteClickListener) getParentFragment()).onFavoriteClick(favorite);
		dismiss();
	}

	/**
	 * Only the end of a drag sends a value; the start and live change callbacks do nothing.
	 */
	@Override
	public void onStartTrackingTouch(ColorTemperaturePicker colorTemperatureDial) {
	}

	@Override
	public void onStopTrackingTouch(ColorTemperaturePicker colorTemperatureDial) {
		int color = mColorTemperaturePicker.getColor();
		int temperature = mColorTemperaturePicker.getTemperature();
		// A nonzero color is sent as mode 1; otherwise a temperature other than -1 is sent as mode
		// 0, and with neither nothing is sent. This path does not dismiss the dialog.
		if (color != 0) {
			((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(1, color);
		} else if (temperature != -1){
			((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(0, temperature);
		}
	}

	@Override
	public void onColorChanged(ColorTemperaturePicker colorTemperatureDial, int color, boolean fromUser) {
	}

	@Override
	public void onTemperatureChanged(ColorTemperaturePicker colorTemperatureDial, int temperature, boolean fromUser) {
	}

	@Override
	public void onSequenceClick(Sequence sequence) {
		OnSequenceClickListener parentFragment = (OnSequenceClickListener) getParentFragment();
		// The fade is 2000 with the smooth switch on and 0 otherwise, matching how onCreateView
		// reads it back.
		sequence.fadeDuration = mSmooth.isChecked() ? 2000 : 0;
		parentFragment.onSequenceClick(sequence);
		dismiss();
	}

	@Override
	public void onClick(View view) {

	}
}
