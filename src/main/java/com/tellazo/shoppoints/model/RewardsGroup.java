/*
 * One node in a tree of reward groups, with a virtual top group as root and rewards and subgroups
 * from the server as children. setDao must run before update, because it seeds children from saved
 * data, recursing into subgroups, and supplies the DAO used for saving and for the request owner.
 * update fetches one level, reuses existing subgroup objects by id, saves the new list with a
 * timestamp and notifies the inherited observer's listeners. The icon loads lazily and goes to
 * logo listeners when it arrives.
 */
package com.tellazo.shoppoints.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.ParseUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsGroup extends Updatable<RewardItem> implements Serializable, RewardItem {

	private static final long serialVersionUID = 1L;

	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long REWARDS_UPDATE_INTERVAL_MS = 60 * 60 * 1000;

	public static final String TOP_GROUP_ID = "top_group";

	/**
	 * Transient, so after deserialization it reads false even for the top group.
	 */
	private final transient boolean isTopGroup;
	private final String id;
	private String name;
	private String iconUrl;
	private transient Bitmap icon;
	private transient boolean iconDownloadInProgress;
	private int minPrice;
	private int maxPrice;
	private transient boolean cacheNotificationWasDisplayed;
	private transient UserDAO dao;
	private transient List<OnLogoListener> logoListeners;

	//this constructor is used when creating top-level "virtual" group
	RewardsGroup(){
		isTopGroup = true;
		id = TOP_GROUP_ID;
		initTransient();
	}

	RewardsGroup(JSONObject obj) throws JSONException {
		isTopGroup = false;
		id = ParseUtils.objToStr(obj.get("groupId"));
		name = ParseUtils.objToStr(obj.get("name"));
		iconUrl = ParseUtils.objToStr(obj.get("icon"));
		minPrice = ParseUtils.objToInt(obj.get("minPrice"));
		maxPrice = ParseUtils.objToInt(obj.get("maxPrice"));
		initTransient();
	}

	/**
	 * Refreshes only the display fields in place, and the id and cached children stay as they are.
	 */
	private void reloadFromJSON(JSONObject obj) throws JSONException {
		name = ParseUtils.objToStr(obj.get("name"));
		iconUrl = ParseUtils.objToStr(obj.get("icon"));
		minPrice = ParseUtils.objToInt(obj.get("minPrice"));
		maxPrice = ParseUtils.objToInt(obj.get("maxPrice"));
	}

	/**
	 * Transient fields are lost in serialization, so the listener list is recreated here as in the
	 * constructors.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		initTransient();
	}

	private void initTransient(){
		logoListeners = new LinkedList<OnLogoListener>();
	}

	public boolean isTopGroup() {
		return isTopGroup;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getMinPrice() {
		return minPrice;
	}

	public int getMaxPrice() {
		return maxPrice;
	}

	@Override
	public String getDisplayedPrice() {
		return Integer.toString(minPrice) + "+";
	}

	public String getIconUrl(){
		return iconUrl;
	}
	
	/**
	 * Returns the cached bitmap if there is one. Otherwise it starts a single download of a 160 dp
	 * square and returns null, and the result comes through OnLogoListener. The flag stops
	 * parallel downloads, and an error clears it so a later call retries.
	 */
	public Bitmap getIcon(){
		if(!TextUtils.isEmpty(iconUrl)){
			if(icon != null){
				return icon;
			}
			if(!iconDownloadInProgress){
				iconDownloadInProgress = true;
				final int iconSz = DIPConvertor.dptopx(160);
				Image.load(iconUrl, iconSz, iconSz, new ImagesCache.OnImageLoadedListener(){

					@Override
					public void imageLoaded(String url, Bitmap image) {
						icon = image;
						iconDownloadInProgress = false;
						for(OnLogoListener l : logoListeners){
							l.onLogoAvailable(image);
						}
					}

					@Override
					public void imageError(String url, int errorCode) {
						iconDownloadInProgress = false;
					}
				});
			}
		}
		return null;
	}

	public void addListener(OnLogoListener l){
		if(!logoListeners.contains(l)){
			logoListeners.add(l);
		}
	}
	
	public void removeListener(OnLogoListener l) {
		logoListeners.remove(l);
	}

	/**
	 * Restores this group's saved children and timestamp and passes the DAO to each saved
	 * subgroup, so the cached tree is ready before any update. With nothing saved, the children
	 * list is empty.
	 */
	void setDao(UserDAO dao) {
		this.dao = dao;
		UserDAO.RewardsList list = dao.getSavedRewards(id);
		if(list != null){
			lastUpdate = list.updateDate;
			items = new ArrayList<RewardItem>(list.rewards);
			for(RewardItem i : items){
				if(i instanceof RewardsGroup){
					RewardsGroup subGroup = (RewardsGroup)i;
					subGroup.setDao(dao);
				}
			}
		}else{
			items = new ArrayList<RewardItem>();
		}
	}

	public boolean hasRewardsData(){
		return lastUpdate != 0;
	}

	public boolean isRewardsUpdateInProgress() {
		return updateInProgress;
	}

	@Override
	public boolean usesLocation() {
		return false;
	}

	@Override
	public long getUpdateInterval() {
		return REWARDS_UPDATE_INTERVAL_MS;
	}

	public boolean isUpdateNeeded() {
		// With lastUpdate 0 the difference equals the current time, so a group that was never
		// loaded needs an update unless one is running.
		return !updateInProgress && (new Date().getTime() - lastUpdate > REWARDS_UPDATE_INTERVAL_MS);
	}

	@Override
	public void update(){
		// A second call before the server callback throws, so check isRewardsUpdateInProgress or
		// isUpdateNeeded first.
		if(updateInProgress)
			throw new IllegalStateException("Cannot update rewards: update is already in progress for group " + id);

		updateInProgress = true;

		for(OnUpdateListener<RewardItem> l : observer.getListeners()) l.onUpdateStarted();

		Server.getInstance().getAvailableRewards(new Server.ServerListener(){

			@Override
			public void onOperationComplete(Object res) {
				updateInProgress = false;
				List<RewardItem> list;
				try{
					JSONArray arr = (JSONArray) res;
					list = new ArrayList<RewardItem>(arr.length());
					for(int i = 0; i < arr.length(); i++){	
						JSONObject obj = arr.getJSONObject(i);
						// rewardId makes a Reward and groupId a subgroup, and an entry with
						// neither key is skipped.
						if(obj.has("rewardId")){
							Reward reward = new Reward(obj);
							list.add(reward);
						}else if(obj.has("groupId")){
							String id = ParseUtils.objToStr(obj.get("groupId"));
							// The search covers the whole tree, so a re-sent group keeps its
							// object, listeners and cached children.
							RewardsGroup group = getSubgroup(id);
							if(group == null){
								group = new RewardsGroup(obj);
								group.setDao(dao);
								list.add(group);
							}else{
								group.reloadFromJSON(obj);
								list.add(group);
							}
						}
					}
				}catch(Exception e){
					onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
					return;
				}

				//replace old sub-groups with new ones
				items = new ArrayList<RewardItem>(list);

				lastUpdate = new Date().getTime();
				// Saves the list and timestamp together so setDao can restore both.
				dao.saveRewards(id, new UserDAO.RewardsList(items, lastUpdate));

				for(OnUpdateListener<RewardItem> l : observer.getListeners()) l.onUpdated(list);
			}

			@Override
			public void onOperationFailed(Consts.Error error, String errorText) {
				updateInProgress = false;
				for(OnUpdateListener<RewardItem> l : observer.getListeners()) l.onUpdateFailed(error, errorText);
			}

		}, dao.getOwner(), isTopGroup ? null : id);
	}

	/**
	 * @return list of first-level entries (sub-groups and rewards)
	 */
	public List<RewardItem> getRewards() {
		return new ArrayList<RewardItem>(items);
	}

	public RewardsGroup getSubgroup(String id){
		// Checks this group first and then searches subgroups depth-first, returning null if the
		// id is nowhere in the tree.
		if(this.id.equals(id)) return this;
		for(RewardItem item : items){
			if(item instanceof RewardsGroup){
				RewardsGroup group = (RewardsGroup)item;
				group = group.getSubgroup(id);
				if(group != null){
					return group;
				}
			}
		}
		return null;
	}
	
	public boolean wasCacheNotificationDisplayed() {
		return cacheNotificationWasDisplayed;
	}
	
	public void setCacheNotificationWasDisplayed(boolean v) {
		cacheNotificationWasDisplayed = v;
	}
}
