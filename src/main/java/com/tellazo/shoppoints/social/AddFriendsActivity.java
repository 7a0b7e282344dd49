/*
 * Screen that loads the user's friends from the chosen social service, shows them in a list
 * grouped under first-letter headers with a search filter, and posts an invitation, optionally
 * carrying a promo code, to the friends the user ticks. The friends request is started in
 * onCreate, and the adapter exists only once it answers. Ticking a friend switches the ActivityBar
 * into editing mode, and finishing that edit sends the post. Selection flags belong to the adapter
 * and are indexed by a friend's place in the unfiltered list, so hidden friends keep their choice
 * and are still sent.
 */
package com.tellazo.shoppoints.social;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger.MessageBuilder;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.social.AddFriendsCell.OnFriendSelectedChangedListener;
import com.tellazo.shoppoints.social.SocialServiceManager.Friend;
import com.tellazo.shoppoints.social.SocialServiceManager.OnFriendsRequestListener;
import com.tellazo.shoppoints.social.SocialServiceManager.OnPostRequestListener;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.HintTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddFriendsActivity extends BaseActivity {

	/**
	 * Required extra holding a SocialServiceType; without it, type is null and the switch in
	 * onCreate throws NullPointerException.
	 */
	public static final String INTENT_PARAM_SOCIAL_NETWORK_TYPE = "social_network_type";
	/**
	 * Optional; when it is null or empty, the posted message carries no promo line.
	 */
	public static final String INTENT_PARAM_PROMO_CODE = "promo_code";

	private SocialServiceType type;

	private ActivityBar bar;
	private EditText searchField;
	private RelativeLayout searchContainer;
	private ViewGroup loadingContainer;
	private HintTextView loadingText;
	private ListView listView;

	private Adapter adapter;
	/**
	 * Attached to the bar only while at least one friend is selected; finishing the edit then
	 * sends the invitation.
	 */
	private ActivityBar.OnEditingListener barListener;

	private String defaultTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_friends_activity);

		bar = (ActivityBar) findViewById(R.id.activityBar);
		barListener = new ActivityBar.OnEditingListener() {

			@Override
			public void onEditingStart() {
			}

			@Override
			public void onEditingFinished() {
				onSendClicked(null);
			}
		};

		listView = (ListView) findViewById(R.id.listView);
		listView.setFastScrollEnabled(true);
		listView.setDividerHeight(0);

		searchContainer = (RelativeLayout) findViewById(R.id.searchContainer);
		
		searchField = (EditText) findViewById(R.id.searchField);
		searchField.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Next, Done or an Enter key press hides the keyboard; returning false leaves the
				// event to the default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					hideKeyboard();
				}
				return false;
			}
		});

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Before the friends arrive there is no adapter; onFriendsRecieved applies the text then.
				if (adapter != null)
					adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
		loadingText = (HintTextView) findViewById(R.id.loadingText);
		loadingText.setTopText(R.string.please_wait);
		// The list stays invisible behind the loading view until the friends arrive.
		listView.setVisibility(View.INVISIBLE);

		type = (SocialServiceType) getIntent().getSerializableExtra(
				INTENT_PARAM_SOCIAL_NETWORK_TYPE);

		// Only these two services have titles and messages; any other type throws and aborts the
		// screen.
		switch (type) {
		case FACEBOOK:
			defaultTitle = getString(R.string.INVITE_FRIENDS_FB);
			bar.setTitle(defaultTitle);
			break;
		case VKONTAKTE:
			defaultTitle = getString(R.string.INVITE_FRIENDS_VK);
			bar.setTitle(defaultTitle);
			break;
		default:
			throw new RuntimeException("Unknown social network: " + type);
		}

		// A failure shows a dialog whose OK closes the screen, and a cancel closes it at once.
		type.getServiceManager().requestFriendsList(this,
				new OnFriendsRequestListener() {

					@Override
					public void onFriendsRequestFailed() {
						MessageBuilder builder = new MessageBuilder();
						builder.setMessage(R.string.FRIENDS_ERROR);
						builder.setIcon(Icon.EXCLAMATION);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
						builder.create().show();
					}

					@Override
					public void onFriendsRequestCancelled() {
						finish();
					}

					@Override
					public void onFriendsRecieved(List<Friend> friends) {
						adapter = new Adapter(friends);
						// Applies any text typed while loading. Filtering runs asynchronously, so
						// the full list can appear before the filtered one.
						adapter.getFilter().filter(searchField.getText());
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						loadingContainer.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * Only shows or hides the search box; the current filter text stays in effect.
	 */
	public void searchButtonClick(View v) {
		if (searchContainer.getVisibility() == View.GONE)
			searchContainer.setVisibility(View.VISIBLE);
		else
			searchContainer.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void onSendClicked(View v) {
		// Selection is read through the flags over the unfiltered list, so friends hidden by the
		// search are still included; with no adapter yet, the list is empty and the warning below
		// is shown.
		List<Friend> friends = adapter == null ? new ArrayList<Friend>() : adapter.getSelectedFriends();
		if (friends.size() == 0) {
			MessageBox.show(R.string.POST_REQUARES_TARGET, Icon.EXCLAMATION);
			return;
		}

		String prefix = null;
		switch (type) {
		case FACEBOOK:
			prefix = getString(R.string.PROMO_MESSAGE_TO_FB_WALL);
			break;
		case VKONTAKTE:
			prefix = getString(R.string.PROMO_MESSAGE_TO_VK_WALL);
			break;
		default:
			throw new RuntimeException("Unknown social network: " + type);
		}

		// The result is the service prefix, then a newline, the promo label, a space and the code,
		// so code ABC adds a line of the form "<label> ABC".
		String promoCode = getIntent().getStringExtra(INTENT_PARAM_PROMO_CODE);
		StringBuilder builder = new StringBuilder();
		builder.append(prefix);
		if (!TextUtils.isEmpty(promoCode)) {
			builder.append('\n');
			builder.append(getString(R.string.MY_PROMO));
			builder.append(' ');
			builder.append(promoCode);
		}

		SocialServiceManager.SocialMessage message = new SocialServiceManager.SocialMessage(
				builder.toString(), "http://promo-shop.example");

		// Dismissed on all three outcomes; only failure and success show a dialog that closes the
		// screen, so after a cancel the user stays on the list.
		final Dialog progressDialog = SPProgressDialog
				.show(this, R.string.please_wait);
		type.getServiceManager().postToFriends(this, friends, message,
				new OnPostRequestListener() {

					@Override
					public void onPostRequestFailed() {
						progressDialog.dismiss();

						MessageBuilder builder = new MessageBuilder();
						builder.setMessage(R.string.INVITE_POSTED_ERROR);
						builder.setIcon(Icon.EXCLAMATION);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
						builder.create().show();
					}

					@Override
					public void onPostRequestComplete() {
						progressDialog.dismiss();
						MessageBuilder builder = new MessageBuilder();
						builder.setMessage(R.string.INVITE_POSTED_TO_WALL);
						builder.setIcon(Icon.THUMBUP);
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
						builder.create().show();
					}

					@Override
					public void onPostRequestCancelled() {
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Flat list mixing letter headers and friends: positions count headers, so friend positions
	 * are shifted by the headers before them. selectedState is indexed by the friend's place in
	 * originalData, so a choice stays with the friend through filtering.
	 */
	public class Adapter extends ArrayAdapter<Friend> implements SectionIndexer {
		private static final int CELL_TYPE_HEADER = 0;
		private static final int CELL_TYPE_FRIEND = 1;

		/**
		 * filteredData is the same list object passed in and is cleared and refilled in place by
		 * the filter; originalData is a separate copy that never changes and fixes the indexes
		 * used by selectedState.
		 */
		private List<Friend> filteredData;
		private List<Friend> originalData;
		private Filter filter;

		private boolean[] selectedState;

		private List<String> sections = new ArrayList<String>();

		/**
		 * Two maps of the same headers, kept in step: letter to list position, and list position
		 * to letter.
		 */
		private HashMap<String, Integer> sectionToPosition = new HashMap<String, Integer>();
		private HashMap<Integer, String> sectionHeaderPosition = new HashMap<Integer, String>();

		public Adapter(List<Friend> items) {
			// Resource 0 is enough because getView inflates every row itself.
			super(AddFriendsActivity.this, 0);
			this.filteredData = items;
			originalData = new ArrayList<Friend>(items);

			setupSections();

			// Sized once from the full list and never resized, so it covers filtered-out friends
			// as well.
			selectedState = new boolean[items.size()];
		}

		public List<Friend> getFiltered() {
			return filteredData;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;

			switch (getItemViewType(position)) {
			case CELL_TYPE_HEADER:
				// convertView is always of the matching type here, because getItemViewType and
				// getViewTypeCount make the list recycle headers and friend rows separately.
				AddFriendsHeaderCell headerCell = (AddFriendsHeaderCell) convertView;
				v = headerCell;

				if (v == null) {
					headerCell = (AddFriendsHeaderCell) LayoutInflater.from(
							getContext()).inflate(
							R.layout.add_friends_header_cell, parent, false);

					v = headerCell;
				}

				headerCell.setData(sectionHeaderPosition.get(position));

				break;
			case CELL_TYPE_FRIEND:
				AddFriendsCell friendCell = (AddFriendsCell) convertView;

				if (friendCell == null) {
					friendCell = (AddFriendsCell) LayoutInflater.from(
							getContext()).inflate(R.layout.add_friends_cell,
							parent, false);
				}

				final AddFriendsCell tmpCell = friendCell;
				// indexOf compares with Friend.equals and returns the first match, and this index
				// stays fixed for both listeners below.
				final int index = originalData.indexOf(getItem(position));
				
				if (selectedState[index])
					friendCell.setBackgroundResource(R.drawable.list_selector_2);
				else
					friendCell.setBackgroundResource(R.drawable.list_selector_1);

				friendCell.setSelected(selectedState[index]);

				friendCell.setFriend(getItem(position));
				friendCell.setFriendSelected(selectedState[index]);
				friendCell
						.setListener(new OnFriendSelectedChangedListener() {

							@Override
							public void onFriendSelectedChanged(Friend friend,
									boolean selected) {
								// The listener captures this row's friend; the cell keeps it
								// until the next bind replaces the listener.
								selectedState[index] = selected;

								if (hasSelected()) {
									bar.setTitle(getString(R.string.SEND_INVITATION));
									bar.startEditing();
									bar.setBackButtonHidden(true);
									bar.setOnEditingListener(barListener);
								} else {
									bar.setOnEditingListener(null);
									bar.setTitle(defaultTitle);
									bar.setBackButtonHidden(false);
									bar.commitEditing(true);
								}
							}
						});

				friendCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips this friend's flag, redraws the row and then sets the bar from
						// whether any friend, shown or filtered out, is still selected.
						selectedState[index] = !selectedState[index];

						if (selectedState[index])
							tmpCell.setBackgroundResource(R.drawable.list_selector_2);
						else
							tmpCell.setBackgroundResource(R.drawable.list_selector_1);

						tmpCell.setSelected(selectedState[index]);
						((AddFriendsCell) v)
								.setFriendSelected(selectedState[index]);

						// Runs on every toggle, so startEditing is called again while selections
						// remain; clearing the last one commits the edit and restores the title
						// and back button.
						if (hasSelected()) {
							bar.setTitle(getString(R.string.SEND_INVITATION));
							bar.startEditing();
							bar.setBackButtonHidden(true);
							bar.setOnEditingListener(barListener);
						} else {
							bar.setOnEditingListener(null);
							bar.setTitle(defaultTitle);
							bar.setBackButtonHidden(false);
							bar.commitEditing(true);
						}
					}
				});

				v = friendCell;
				break;
			}

			return v;
		}

		// one header per first letter; header positions account for headers already inserted
		private void setupSections() {
			// All three are rebuilt from filteredData on every call, so headers always match the
			// current filter.
			sectionToPosition.clear();
			sectionHeaderPosition.clear();
			sections.clear();

			List<String> names = new ArrayList<String>();
			String lastChar = null;
			String ch;

			int i = 0;
			// Trace for Anna, Alex, Boris: header A goes at 0 (size 0 + i 0), the friends at 1 and
			// 2, header B at 3 (size 1 + i 2), Boris at 4. A new header starts whenever a friend's
			// letter differs from the one before.
			for (Friend f : filteredData) {
				ch = String.valueOf(f.getName().charAt(0)).toUpperCase();

				if (!ch.equals(lastChar)) {
					sectionToPosition.put(ch, sectionToPosition.size() + i);
					sectionHeaderPosition.put(sectionHeaderPosition.size() + i,
							ch);
					names.add(ch);
					lastChar = ch;
				}

				i++;
			}

			this.sections = names;
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns the header's list position for a section index.
			return sectionToPosition.get(sections.get(section));
		}

		@Override
		public int getSectionForPosition(int position) {
			// Walks the sections until the next header lies past the position: with headers at 0
			// and 3, position 2 gives section 0 and position 4 gives section 1.
			int prevIndex = 0;
			for (int i = 0; i < sections.size(); i++) {
				if (getPositionForSection(i) > position && !(prevIndex > position))
					break;
				prevIndex = i;
			}
			return prevIndex;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new String[0]);
		}

		@Override
		public int getItemViewType(int position) {
			return sectionHeaderPosition.containsKey(position) ? CELL_TYPE_HEADER
					: CELL_TYPE_FRIEND;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// Each header takes a row of its own, so headers count too.
			return filteredData.size() + sections.size();
		}

		@Override
		public void notifyDataSetChanged() {
			// Sections must be rebuilt before the list is told, or counts and header positions
			// would describe the old data.
			setupSections();
			super.notifyDataSetChanged();
		}

		@Override
		public Friend getItem(int position) {
			// Header rows have no friend and return null.
			if (!isEnabled(position))
				return null;

			// Counts the headers before the position and removes them: with headers at 0 and 3,
			// position 4 becomes filteredData index 2. Every call scans all header keys.
			int shift = 0;
			for (Integer i : sectionHeaderPosition.keySet()) {
				if (i < position)
					shift++;
			}

			return filteredData.get(position - shift);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !sectionHeaderPosition.containsKey(position);
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new FriendsFilter();
			return filter;
		}

		public boolean hasSelected() {
			// Checks the flags of all friends, including ones hidden by the search.
			for (int i = 0; i < selectedState.length; i++) {
				if (selectedState[i])
					return true;
			}
			return false;
		}

		public boolean isAllSelected() {
			for (int i = 0; i < selectedState.length; i++) {
				if (!selectedState[i])
					return false;
			}
			return true;
		}

		public void setAllSelected(boolean selected) {
			for (int i = 0; i < selectedState.length; i++) {
				selectedState[i] = selected;
			}
		}

		public List<Friend> getSelectedFriends() {
			List<Friend> res = new ArrayList<SocialServiceManager.Friend>(
					selectedState.length);
			// Results follow the unfiltered order, not the order shown.
			for (int i = 0; i < selectedState.length; i++) {
				if (selectedState[i]) {
					res.add(originalData.get(i));
				}
			}
			return res;
		}

		private class FriendsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching ignores case and accepts a prefix of any word of the name.
				String s = constraint.toString().toLowerCase();

				FilterResults result = new FilterResults();
				if ((s != null) && s.toString().length() > 0) {
					String[] firstLastName;
					List<Friend> founded = new ArrayList<Friend>();

					for (Friend f : originalData) {
						firstLastName = f.getName().split(" ");

						for (String name : firstLastName)
							if (name.toLowerCase().startsWith(s)) {
								founded.add(f);
								break;
							}
					}

					result.values = founded;
					result.count = founded.size();
				} else {
					result.values = originalData;
					result.count = originalData.size();
				}

				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence,
					FilterResults filterResults) {
				// Runs on the UI thread: the shared list is emptied and refilled with the matches,
				// and notifyDataSetChanged then rebuilds the headers.
				getFiltered().clear();
				for (Friend f : (List<Friend>) filterResults.values)
					getFiltered().add(f);

				notifyDataSetChanged();
			}
		}
	}
}
