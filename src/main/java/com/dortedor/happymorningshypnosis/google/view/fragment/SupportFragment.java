/*
 * Shows a fixed three-row support menu (email a friend, leave a review, privacy policy) and turns
 * a tap on a row into an outgoing intent. SupportAdapter builds the rows from drawable and string
 * resources in a set order. The click handler picks its action by list position, so the two must
 * keep the same order. When no app can handle an intent, a toast reports it instead of letting the
 * exception escape.
 */
package com.dortedor.happymorningshypnosis.google.view.fragment;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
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

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SupportFragment extends Fragment {

	private ListView SupportListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_support, null);
		return view;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The action bar is only reached on API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setTitle(getString(R.string.support));
		}
		initView(view);
	}

	private void initView(View view) {

		SupportListView = (ListView) view.findViewById(R.id.lvSupport);

		SupportListView.setAdapter(new SupportAdapter(getActivity()));

		SupportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {

				// Positions follow the order rows are added in SupportAdapter: 0 email, 1 review,
				// 2 privacy. Adding or reordering a row means changing both places.
				switch (position) {
				case 0:
					// The HTML body string becomes styled text through Html.fromHtml, and the
					// chooser lets the user pick the sending app.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/html");
					i.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.friend_mail_sub));
					i.putExtra(
							Intent.EXTRA_TEXT,
							Html.fromHtml(getString(R.string.friend_mail_body)));

					try {
						getActivity().startActivity(
								Intent.createChooser(i, "Send mail via..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getActivity(),
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					// Opens the store listing URL held in a string resource as a plain view
					// intent.
					Intent rateUs = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playstore_link)));
					openLink(rateUs);
					break;
				case 2:
					Intent privacyIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.privacy_link)));
					openLink(privacyIntent);
					break;

				default:
					break;
				}
			}
		});

	}

	// Opens a link, or says so when no app on the device can open it.
	private void openLink(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There is no app installed to open this link.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Pairs a drawable resource id with the label shown in a row.
	 */
	class SupportDetails {
		int ImageId;
		String title;

		public SupportDetails(int imageId, String title) {
			ImageId = imageId;
			this.title = title;
		}
	}

	class SupportAdapter extends ArrayAdapter<SupportDetails> {

		ArrayList<SupportDetails> items = new ArrayList<SupportDetails>();
		Context context;

		public SupportAdapter(Context context) {
			// Resource 0 is passed because getView inflates support_list_item itself, and getCount
			// and getItem read this class's own items list instead of ArrayAdapter's storage.
			super(context, 0);
			this.context = context;
			SupportDetails details = new SupportDetails(R.drawable.telll_friend,
					getString(R.string.email_a_friend));
			items.add(details);
			SupportDetails details1 = new SupportDetails(R.drawable.like,
					getString(R.string.leave_a_review));
			items.add(details1);
			SupportDetails details2 = new SupportDetails(
					R.drawable.ic_launcher, getString(R.string.privacy_policy));
			items.add(details2);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SupportDetails getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row is reused, and a new one is inflated only when none is given. Icon
			// and text are set on every call because a recycled row may still show another item.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.support_list_item, parent,
						false);
			}
			ImageView imageView = (ImageView) row
					.findViewById(R.id.ivIconSupport);
			imageView.setImageResource(items.get(position).ImageId);
			TextView textView = (TextView) row
					.findViewById(R.id.tvNameSupport);
			textView.setText(items.get(position).title);
			return row;
		}

	}

}
