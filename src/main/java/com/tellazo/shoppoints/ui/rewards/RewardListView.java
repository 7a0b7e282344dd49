/*
 * Shows the items of an Updatable reward source in a two-column-style grid with pull-to-refresh
 * and a once-a-minute update check. The loading container shows status messages for offline,
 * error, loading and empty states. The host must call onCreate, then onResume and onPause. Between
 * onResume and onPause the view is active and registered as the source's update listener. Each
 * update callback records the error, ends the pull animation, updates the last-update subtitle and
 * redraws through refresh(). The adapter adds an optional invite-friends cell and a blank padding
 * cell so the cell count comes out even.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.PurchasedReward;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.RewardItem;
import com.tellazo.shoppoints.model.RewardsGroup;
import com.tellazo.shoppoints.model.Updatable;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.pulltorefresh.PullToRefreshBase;
import com.tellazo.utils.pulltorefresh.PullToRefreshGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RewardListView extends BaseView implements Updatable.OnUpdateListener<RewardItem> {
	/**
	 * Formats the last-update subtitle as day.month.year hour:minute in the device's default time
	 * zone.
	 */
	private static final SimpleDateFormat updateDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	static {
		updateDateFormatter.setTimeZone(TimeZone.getDefault());
	}

	private PullToRefreshGridView pullToRefreshContainer;
	private GridView gridView;
	private ViewGroup loadingContainer;
	private ProgressBar loadingIndicator;
	private HintTextView loadingText;
	private RewardsAdapter adapter;

	/**
	 * True between onResume and onPause; setGroup uses it to decide whether to swap listeners and
	 * redraw right away.
	 */
	private boolean active;
	private boolean showInviteFriendsCell;
	private String emptyListMessage;
	/**
	 * The offline cache alert in refresh() appears at most once for each instance of this view.
	 */
	private boolean shouldShowCacheWarning = true;
	/**
	 * Cleared whenever an update starts from a pull or the timer, when an update succeeds, or when
	 * the group changes. refresh() shows it only when the group has no data.
	 */
	private Consts.Error lastError;
	/**
	 * Set by a pull gesture, so that failure alerts appear only for updates the user asked for.
	 */
	private boolean userRequestedUpdate;
	private Updatable<RewardItem> group;

	/**
	 * Reposts itself every 60 seconds whether or not an update was needed. onResume starts it and
	 * onPause removes it, so it runs only while the view is active.
	 */
	private Runnable updateIfNeeded = new Runnable() {
		@Override
		public void run() {
			if ((group != null) && group.isUpdateNeeded()) {
				lastError = null;
				group.update();
			}
			mainThreadHandler.postDelayed(updateIfNeeded, 60000);
		}
	};

	public RewardListView(Context context) {
		this(context, null);
	}

	public RewardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pullToRefreshContainer = (PullToRefreshGridView) findViewById(R.id.grid);
		pullToRefreshContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline, a pull shows the cache alert and ends the animation at once. When
				// an update is already running, no second one starts, but the flag still lets its
				// failure raise an alert.
				if (InternetConnection.isConnectionActive(getContext())) {
					if (group != null) {
						lastError = null;
						userRequestedUpdate = true;
						if (!group.isUpdateInProgress()) {
							group.update();
						}
					} else {
						// With no group, nothing can update, so the animation must be ended here
						// or it would spin forever.
						pullToRefreshContainer.onRefreshComplete();
					}
				} else {
					MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
					pullToRefreshContainer.onRefreshComplete();
				}
			}
		});
		gridView = pullToRefreshContainer.getRefreshableView();
		loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
		loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		loadingText = (HintTextView) findViewById(R.id.loadingText);

		adapter = new RewardsAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		active = true;
		// Clears any leftover pull animation, since callbacks from updates that ended while paused
		// never arrive.
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		mainThreadHandler.postDelayed(updateIfNeeded, 60000);
		if (group != null) {
			group.addOnUpdateListener(this);
		}
		// Redraws immediately from the group's current data instead of waiting for an update
		// callback.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		active = false;
		mainThreadHandler.removeCallbacks(updateIfNeeded);
		if (group != null) {
			group.removeOnUpdateListener(this);
		}
	}

	/**
	 * Picks one screen, checking in this order: offline with no data shows the no-connection text;
	 * no group shows a waiting spinner; no data plus an error shows the maintenance or generic
	 * error text; no data during an update shows loading; otherwise the items are shown.
	 */
	private void refresh() {
		boolean hasData = ((group != null) && group.hasData());
		boolean isOnline = InternetConnection.isConnectionActive(getContext());

		if (!isOnline && !hasData) {
			gridView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
			loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
		} else if (group == null) {
			gridView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingText.setTopText(R.string.REGISTRATION_WAITING);
			loadingText.setBottomText(null);
		} else if (!hasData && (lastError != null)) {
			gridView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			if (lastError == Consts.Error.SERVER_ON_MAINTAINCE) {
				loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
				loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
			} else {
				loadingText.setTopText(R.string.UNKNOWN_ERROR);
				loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
			}
		} else if (!hasData && group.isUpdateInProgress()) {
			gridView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingText.setTopText(R.string.loading_dotdotdot);
			loadingText.setBottomText(null);
		} else {
			// Warns once that stale cached items are being shown while offline.
			if (shouldShowCacheWarning && !isOnline && group.isUpdateNeeded()) {
				shouldShowCacheWarning = false;
				MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
			}
			// Starts an update of stale data while online; its callbacks call refresh() again when
			// it ends.
			if (group.isUpdateNeeded() && isOnline) {
				group.update();
			}
			adapter.clear();
			gridView.setVisibility(View.VISIBLE);
			for (RewardItem item : group.getItems()) {
				adapter.add(item);
			}
			adapter.notifyDataSetChanged();
			// Only a loaded group with zero items gets the empty message, and no spinner is shown.
			// The grid stays visible, since with the invite cell enabled it still holds two cells:
			// the invite cell and the padding cell.
			if ((group.getItems().size() == 0) && hasData) {
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.GONE);
				loadingText.setTopText(emptyListMessage);
				loadingText.setBottomText(null);
			} else {
				loadingContainer.setVisibility(View.GONE);
			}
		}
	}

	private void refreshUpdateDate() {
		if (group != null) {
			// getLastUpdateDate is treated as epoch milliseconds.
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + updateDateFormatter.format(new Date(group.getLastUpdateDate())),
				PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		} else {
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + getString(R.string.unknown), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
	}

	@Override
	public void onUpdateStarted() {
		// Puts the container into its refreshing state for any update that begins, including ones
		// started by the timer or by refresh().
		pullToRefreshContainer.setRefreshing(false);
	}

	@Override
	public void onUpdated(List<RewardItem> items) {
		lastError = null;
		userRequestedUpdate = false;
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}

	@Override
	public void onUpdateFailed(Consts.Error error, String errorDescription) {
		lastError = error;
		// Alerts only for a failed update the user pulled for while the animation is still
		// running; timer failures stay silent unless refresh() shows the error screen.
		if (pullToRefreshContainer.isRefreshing() && userRequestedUpdate) {
			if (error == Consts.Error.LOCATION_NOT_SUPPORTED) {
				MessageBox.show(R.string.RATE_WARNING, Icon.EXCLAMATION_VERTICAL);
			} else {
				DefaultErrorHandler.handleError(error);
			}
		}
		userRequestedUpdate = false;
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}

	public Updatable<RewardItem> getGroup() {
		return group;
	}

	public void setGroup(Updatable<RewardItem> group) {
		// Listener swaps happen only while active; otherwise onResume registers the new group.
		// Setting the same group again keeps lastError, while a different group clears it.
		if (active && (this.group != null)) {
			this.group.removeOnUpdateListener(this);
		}
		if (this.group != group) {
			lastError = null;
		}
		this.group = group;
		if (active && (this.group != null)) {
			this.group.addOnUpdateListener(this);
		}
		if (active) {
			refreshUpdateDate();
			refresh();
		}
	}

	public boolean isShowInviteFriendsButton() {
		return showInviteFriendsCell;
	}

	public void setShowInviteFriendsButton(boolean showInviteFriendsButton) {
		this.showInviteFriendsCell = showInviteFriendsButton;
	}

	public String getEmptyListMessage() {
		return emptyListMessage;
	}

	public void setEmptyListMessage(String emptyListMessage) {
		this.emptyListMessage = emptyListMessage;
	}

	/**
	 * Holds the real reward items and reports extra positions after them for the invite cell and
	 * the padding cell. getItem returns null for those extra positions.
	 */
	private final class RewardsAdapter extends ArrayAdapter<RewardItem> {
		private final static int REWARD_CELL = 0;
		private final static int FRIENDS_CELL = 1;
		private final static int EMPTY_CELL = 2;

		public RewardsAdapter() {
			super(RewardListView.this.getContext(), 0);
		}

		/**
		 * The real items, plus one when the invite cell is enabled.
		 */
		private int getNormalCellsCount() {
			return showInviteFriendsCell ? (super.getCount() + 1) : super.getCount();
		}

		// An empty cell pads an odd number of cells to fill the last grid row.
		private boolean shouldAppendEmptyCell() {
			return (getNormalCellsCount() % 2) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The cast of convertView holds because the grid recycles views only within the same
			// view type.
			if (getItemViewType(position) == FRIENDS_CELL) {
				PointsForFriendsCell cell = (PointsForFriendsCell) convertView;
				if (cell == null) {
					cell = (PointsForFriendsCell) LayoutInflater.from(getContext()).inflate(R.layout.rewards_add_friends_cell, parent, false);
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							User user = AuthorizationManager.getInstance().getCurrentUser();
							Intent intent = new Intent(getContext(), InviteFriendsActivity.class);
							intent.putExtra(InviteFriendsActivity.INTENT_PARAM_PROMO_CODE, user.getPromoCode());
							getContext().startActivity(intent);
						}
					});
				}
				User user = AuthorizationManager.getInstance().getCurrentUser();
				// A user just registered has no bonuses until its profile is refreshed.
				if (user.getBonuses() != null) {
					cell.setBonusSize(user.getBonuses().getInvite());
				}
				view = cell;
			} else if (getItemViewType(position) == EMPTY_CELL) {
				view = convertView;
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.rewards_empty_cell, parent, false);
				}
			} else {
				RewardCell cell = (RewardCell) convertView;
				if (cell == null) {
					cell = (RewardCell) LayoutInflater.from(getContext()).inflate(R.layout.reward_cell, parent, false);
					// All reward cells share one click listener, set once at inflation; recycled
					// cells keep it.
					cell.setListener(listener);
				}
				cell.setReward(getItem(position));
				view = cell;
			}
			return view;
		}

		@Override
		public int getViewTypeCount() {
			// The grid reads this once, when the adapter is set, and keeps one recycling pool per
			// type id, so it must cover every id getItemViewType can return.
			return EMPTY_CELL + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Worked examples. Three items with the invite cell give 4 normal cells, which is
			// even, so the count is 4, position 3 is the invite cell and positions 0 to 2 are
			// rewards. Four items with the invite cell give 5, which is odd, so the count is 6,
			// position 5 is padding and position 4 is the invite cell. Three items without it give
			// a count of 4, with position 3 as padding.
			return (shouldAppendEmptyCell() && (position == (getCount() - 1)))
					? EMPTY_CELL : (((showInviteFriendsCell && shouldAppendEmptyCell()) && (position == (getCount() - 2)))
							|| (showInviteFriendsCell && !shouldAppendEmptyCell()) && (position == (getCount() - 1))) ? FRIENDS_CELL : REWARD_CELL;
		}

		@Override
		public int getCount() {
			int normalCellsCount = getNormalCellsCount();
			return normalCellsCount + (shouldAppendEmptyCell() ? 1 : 0);
		}

		@Override
		public RewardItem getItem(int position) {
			return (position < super.getCount()) ? super.getItem(position) : null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the padding cell ignores taps. areAllItemsEnabled returning false makes the
			// grid ask here for each position.
			return getItemViewType(position) != EMPTY_CELL;
		}

		/**
		 * Opens a screen based on the clicked item's runtime type: purchased rewards, mobile
		 * rewards, other rewards, or a subgroup. Any other item type throws.
		 */
		private RewardCell.OnRewardClickedListener listener = new RewardCell.OnRewardClickedListener() {
			@Override
			public void onRewardClicked(RewardItem reward) {
				if (reward instanceof PurchasedReward) {
					Intent i = new Intent(getContext(), PurchasedRewardDetailsActivity.class);
					i.putExtra(PurchasedRewardDetailsActivity.INTENT_PARAM_PURCHASED_REWARD, reward);
					getContext().startActivity(i);
				} else if (reward instanceof Reward) {
					Class<? extends BaseRewardActivity> activityClass;
					if (((Reward) reward).getType() == Reward.Type.MOBILE) {
						activityClass = MobileRewardActivity.class;
					} else {
						activityClass = RewardDetailsActivity.class;
					}
					Intent intent = new Intent(getContext(), activityClass);
					intent.putExtra(BaseRewardActivity.INTENT_PARAM_REWARD, reward);
					getContext().startActivity(intent);
				} else if (reward instanceof RewardsGroup) {
					RewardsGroup group = (RewardsGroup) reward;
					Intent i = new Intent(getContext(), RewardGroupActivity.class);
					// Only the group id is passed; RewardGroupActivity looks the group up among
					// the top group's subgroups.
					i.putExtra(RewardGroupActivity.INTENT_PARAM_GROUP_ID, group.getId());
					getContext().startActivity(i);
				} else {
					throw new RuntimeException("Unknown RewardItem: " + reward.getClass().getSimpleName());
				}
			}
		};
	};
}
