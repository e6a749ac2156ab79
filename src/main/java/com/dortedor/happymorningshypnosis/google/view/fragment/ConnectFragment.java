/*
 * Turns a tap on one of two contact rows into a mail intent. The adapter's items are string
 * resource ids, and icons, subjects and bodies are parallel arrays indexed by the same list
 * position. All four must therefore keep the same length and order. A tap builds an ACTION_SEND
 * intent addressed to app_mail and shows a chooser. If no app can handle it, a toast is shown
 * instead.
 */
package com.dortedor.happymorningshypnosis.google.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortedor.happymorningshypnosis.google.R;

/**
 * Two rows, "Send feedback" and "Newsletter", each sending a mail to the app's address with its own
 * subject and body.
 */
public class ConnectFragment extends Fragment {

	/**
	 * Index 0 is the feedback row and 1 the newsletter row, matching the adapter's items below.
	 */
	private final int[] icons = { R.drawable.feedback_, R.drawable.newsletter };
	private final int[] subjects = { R.string.feedback_sub, R.string.newsletter_sub };
	private final int[] bodies = { R.string.feedback_body, R.string.newsletter_body };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connect, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().getActionBar().setTitle(getString(R.string.connect));

		ListView connectListView = (ListView) view.findViewById(R.id.lvConnect);
		// The 0 resource is never used because getView inflates its own row.
		// setText(getItem(position)) unboxes the Integer and so takes it as a string resource id.
		connectListView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0,
				new Integer[] { R.string.send_feedback, R.string.newsletter }) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					// A recycled row is reused as it is; only its icon and text are reset for the
					// new position.
					row = getLayoutInflater().inflate(R.layout.support_list_item, parent, false);
				}
				((ImageView) row.findViewById(R.id.ivIconSupport)).setImageResource(icons[position]);
				((TextView) row.findViewById(R.id.tvNameSupport)).setText(getItem(position));
				return row;
			}
		});
		connectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/html");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.app_mail) });
				i.putExtra(Intent.EXTRA_SUBJECT, getString(subjects[position]));
				i.putExtra(Intent.EXTRA_TEXT, getString(bodies[position]));
				try {
					getActivity().startActivity(Intent.createChooser(i, "Send mail via..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
