/*
 * Runs one server search for shops and malls by text and location and keeps the outcome for later
 * reads. start sends the request, and the callback parses each entry into a Shop or Mall, stores
 * the list or the error, and tells the listener. After cancel, the callbacks ignore the response.
 */
package com.tellazo.shoppoints.model;

import android.location.Location;

import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask {

	public interface OnSearchListener{
		public void onSearchComplete(SearchTask task, List<Place> result);
		public void onSearchFailed(SearchTask task, Consts.Error error);
	}
	private ArrayList<Place> result;
	private Consts.Error searchError;
	private OnSearchListener listener;
	private String searchString;
	private boolean inProgress;
	private boolean finished;
	private boolean isCancelled;
	private Location searchLocation;

	public SearchTask(String searchString){
		this.searchString = searchString;
	}
	
	/**
	 * The location must be non-null, because its coordinates are read when the request is built.
	 */
	public void start(final User user, Location loc){
		inProgress = true;
		searchLocation = loc;
		Server.getInstance().findShops(new Server.ServerListener(){

			@Override
			public void onOperationFailed(Consts.Error error, String errorText) {
				// Once cancelled, a response changes no state and notifies no one.
				if(isCancelled) return;
				inProgress = false;
				finished = true;
				searchError = error;
				result = null;

				if(listener != null){
					listener.onSearchFailed(SearchTask.this, searchError);
				}
			}

			@Override
			public void onOperationComplete(Object res) {
				if(isCancelled) return;
				
				inProgress = false;
				finished = true;
				ArrayList<Place> places = new ArrayList<Place>();
				try{
					JSONArray array = (JSONArray)res;
					for(int i = 0; i < array.length(); i++){
						JSONObject el = array.getJSONObject(i);
						if(el.has("shopId")){
							Shop s = Shop.fromJSONObject(user.getDAO(), el);
							// Shops from a search are flagged so their offers get fetched again.
							s.setOffersNeedsUpdate(true);
							places.add(s);
						}else if(el.has("mallId")){
							Mall m = Mall.fromJSONObject(user.getDAO(), el);
							places.add(m);
						}else{
							// One entry with neither id fails the whole parse and is reported as
							// INVALID_RESPONSE.
							throw new RuntimeException("Neither shopId nor mallId is present in object: " + el.toString());
						}
					}
				}catch(Exception e){
					onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
					return;
				}
				result = places;
				if(listener != null){
					listener.onSearchComplete(SearchTask.this, result);
				}
			}

		}, user, loc.getLatitude(), loc.getLongitude(), searchString);
	}
	
	public void cancel(){
		isCancelled = true;
	}

	public void setOnSearchListener(OnSearchListener l){
		listener = l;
	}
	
	public OnSearchListener getOnSearchListener(){
		return listener;
	}
	
	public boolean isInProgress(){
		return inProgress;
	}
	
	public boolean isSuccessful(){
		// True only after a parsed search, since a failure leaves result null.
		return finished && result != null;
	}
	
	public String getSearchString(){
		return searchString;
	}
	
	public Location getSearchLocation(){
		return searchLocation;
	}
	
	public List<Place> getResults(){
		return result;
	}
	
	public Consts.Error getError(){
		return searchError;
	}
}
