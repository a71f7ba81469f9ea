package com.melmelio.smart.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the first-run overview: an image, a title and a summary, given as resource ids.
 */
public class OverviewFragment extends Fragment {

    public static OverviewFragment instantiate(int image, int title, int summary) {
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putInt("title", title);
        args.putInt("summary", summary);
        OverviewFragment fragment = new OverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("image"));
        ((TextView) view.findViewById(R.id.title)).setText(args.getInt("title"));
        ((TextView) view.findViewById(R.id.summary)).setText(args.getInt("summary"));
    }
}
