/*
 * Fills the how-to screen once its view exists: it sets the action bar title and two text views
 * from string resources. The second text is parsed by Html.fromHtml, so its markup renders as
 * styled text rather than literal tags.
 */
package com.dortedor.happymorningshypnosis.google.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortedor.happymorningshypnosis.google.R;

public class HowToFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_how_to, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().getActionBar().setTitle(getString(R.string.how_to));
		((TextView) view.findViewById(R.id.tvTitleHowto))
				.setText(getString(R.string.how_to_operate_your_app));
		((TextView) view.findViewById(R.id.tvHowToDesc))
				.setText(Html.fromHtml(getString(R.string.how_to_html)));
	}
}
