/*
 * Shows the VPN server picker and a bottom-sheet status panel, and keeps that panel in step with
 * the VPN connection. VPN state changes arrive through StatusListener, which stores the latest
 * state name in states and posts numbered messages to handler. The handler relabels the slider
 * button, plays sounds and starts GeoLocation tasks. Each GeoLocation task fetches the public IP
 * details as JSON and fills the IP, country and flag views, retrying on an empty reply while trys
 * lasts. fillList builds the sectioned list of recent and all servers, inputRecent maintains the
 * recent section, and onPause and onStart save and restore the panel texts when the view is
 * recreated.
 */
package fentara.me.vpn.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.adapters.ListAdapter;
import fentara.me.vpn.adapters.ServersListAdapter;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.APiUrlHelper;
import fentara.me.vpn.util.PreferenceManager;

public class SelectCountry extends Fragment {
	private static final String TAG = "SelectCountry";

	DrawerLayout drawerLayout;

	// UI References
	public TextView tvIPAddress, tvCountrySlide, tvMembershipType, tvRemainingDays;

	public Button btnSlider;
	public ImageView ivCountrySlide,ivPublicIP;

	public static String TAG_FENTARA = "FentaRa";
	/**
	 * Parallel to countryName: index i of both arrays describes the same country. Both are loaded
	 * from resources in onCreateView, and GeoLocation reads them to turn a country code into a
	 * display name.
	 */
	public String[] countryPrefix;
	public String[] countryName;
	/**
	 * The GeoLocation task started most recently; it is set to null once a task finishes without
	 * starting a retry.
	 */
	public MyAsync asyncTask = null;
	public GeoLocation atGetGeoLocation;
	MediaPlayer mediaPlayer;

	public static String position = "";
	/**
	 * Set true when the VPN reports CONNECTED and false on NOPROCESS; loadStatus, onStart and
	 * GeoLocation retries read it to pick the "Connected" or "Disconnected" label.
	 */
	public static boolean check;
	public static boolean changeStatus;
	public ProgressDialog dialog;
	public ListAdapter adapter;
	public ServersListAdapter adapterRecentServers, adapterAllServers;
	/**
	 * False until the first geolocation fetch starts. After that, onStart restores the texts saved
	 * in onPause instead of fetching again.
	 */
	boolean load = false;
	public ListView journalListView;
	SharedPreferences mSettings;
	Bundle savedInstanceState;

	Context context; 		// To get context from onCreateView()
	StatusListener statListener;
	/**
	 * Latest state name reported by StatusListener. The handler reads it while processing message
	 * 5, so it is written before that message is sent.
	 */
	String states;
	Handler handler; 				// For Updating UI on VPNStatus interface

	LinearLayout sliderLayout;
	private boolean isTV;
	private BottomSheetBehavior mBottomSheetBehavior;
	/**
	 * Retries left for GeoLocation when a request returns an empty string. It is reset to 4 before
	 * the fetches started by handler messages 1 and 2.
	 */
	int trys = 4;
	/**
	 * Snapshot of the button and panel texts taken in onPause. An empty strBtnSlider means nothing
	 * has been saved yet, so onCreateView keeps the layout's own button text.
	 */
	String strBtnSlider = "";
	String strTvIP, strTvCountry, strTvMembership, strTvDays;

	public SelectCountry() {
	}

	
	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		// SavedInformation holds the recentServers string that fillList reads and onDestroy
		// writes.
		mSettings = ctx.getSharedPreferences("SavedInformation",Context.MODE_PRIVATE);

	}

	@Override
	public void onCreate(Bundle savedInstance) {
		// The fragment instance, and with it load and the saved panel texts, is kept across
		// configuration changes, so only the view is rebuilt.
		setRetainInstance(true);
		super.onCreate(savedInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.select_fragment_new, null);
		UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);

		// On a television UI the panel is toggled through an options menu item, which
		// onOptionsItemSelected handles.
		isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		if (isTV) {
			setHasOptionsMenu(true);
		}

		// Here starts recent servers
		journalListView = (ListView) rootView.findViewById(R.id.lvRecentServers);
		context = rootView.getContext();
		btnSlider = (Button) rootView.findViewById(R.id.btnSliderBottom);

		// Reapplies the button text saved in onPause when the view of a retained instance is
		// recreated.
		if (!strBtnSlider.equals("")) {
			btnSlider.setText(strBtnSlider);
		}

		btnSlider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the panel: any state other than expanded expands it, and expanded
				// collapses it.
				if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				} else {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		});

		tvIPAddress = (TextView) rootView.findViewById(R.id.tvIPAddress);
		tvCountrySlide = (TextView) rootView.findViewById(R.id.tvCountrySlide);
		tvMembershipType = (TextView) rootView.findViewById(R.id.tvMembershipType);
		tvRemainingDays = (TextView) rootView.findViewById(R.id.tvRemainingDays);

		ivCountrySlide = (ImageView) rootView.findViewById(R.id.ivCountrySlide);
		ivPublicIP = (ImageView) rootView.findViewById(R.id.ivPublicIP);
		sliderLayout = (LinearLayout) rootView.findViewById(R.id.slideFragmentId);
		// Swallow clicks on the slider's children so they don't reach the list behind
		for (int i = 1; i < sliderLayout.getChildCount(); i++) {
			sliderLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { }
			});
		}

		mBottomSheetBehavior = BottomSheetBehavior.from(sliderLayout);

		// Runs once after the first layout pass. The listener removes itself, then applies the
		// bottom sheet state the activity kept from before; any failure leaves the default state.
		sliderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Below Jelly Bean only the older removal method exists, so the API level selects
				// which one is called.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					sliderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					sliderLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				try {
					mBottomSheetBehavior.setState(((testMain) getActivity()).bottomsheetState);
				} catch (Exception ignored) {}
			}
		});

		mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// Only settled states are stored, so a drag or settle in progress is never
				// restored as the sheet's state.
				if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_EXPANDED) {
					((testMain) getActivity()).bottomsheetState = newState;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
		});

		mSettings = context.getSharedPreferences("SavedInformation",
				Context.MODE_PRIVATE);

		// Loaded here so GeoLocation can read both arrays through its activity link.
		countryPrefix = rootView.getResources().getStringArray(R.array.countryCR);
		countryName = rootView.getResources().getStringArray(R.array.countrysName);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (isTV) {
			// The options menu is inflated only on TV, matching setHasOptionsMenu in onCreateView.
			inflater.inflate(R.menu.menu_server_list, menu);
		}
	}

	@Override
	@SuppressLint("HandlerLeak")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final testMain activity = (testMain) getActivity();

		statListener = new StatusListener();

		// The handler is created here, so its messages run on this fragment's UI thread and
		// StatusListener can update views through it. Codes: 1 connected, 2 exiting, 3
		// authentication failed, 5 sent after every state change.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A CONNECTED report refreshes the public IP only when the button does not already
				// read Connected. The fetch starts two seconds later, with trys reset to 4.
				if (msg.what == 1 && !btnSlider.getText().toString().equals("Connected")) {
					// Getting the actual geolocation
					new Handler().postDelayed((new Runnable(){
                        public void run(){
                            trys = 4;
                            atGetGeoLocation = new GeoLocation();
                            asyncTask = atGetGeoLocation;
                            atGetGeoLocation.link(SelectCountry.this);
                            Log.e(TAG_FENTARA, btnSlider.getText().toString());
                            Log.e(TAG_FENTARA,"--------------------------------Connected start");
                            atGetGeoLocation.execute("Connected");
                        }
					}), 2000);
					// With the sound setting on, a null or empty SOUNDFILE plays the bundled
					// connect sound; any other value is used as a data source path. Errors only
					// print a stack trace.
					if(PreferenceManager.getInstance(getActivity()).getBooleanFromSettings(PreferenceManager.SOUND)){
						try
						{
							mediaPlayer = new MediaPlayer();
							String soundFile = PreferenceManager.getInstance(getActivity()).getStringFromSettings(PreferenceManager.SOUNDFILE);
							if(soundFile!=null)
							{
								if(soundFile.isEmpty())
								{
									mediaPlayer = MediaPlayer.create(context, R.raw.connect);
									mediaPlayer.start();
								}
								else
								{
									mediaPlayer.setDataSource(soundFile);
									// prepare() is synchronous, so this thread waits until the
									// file is ready.
									mediaPlayer.prepare(); // might take long! (for buffering, etc)
									mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

										@Override
										public void onPrepared(MediaPlayer player) {
											mediaPlayer.seekTo(0);
											// The timer has a one-second span and a one-second
											// interval. start is called on each tick and stop when
											// it finishes.
											new CountDownTimer(1000, 1000) {

												public void onTick(long millisUntilFinished) {
													mediaPlayer.start();
												}

												public void onFinish() {
													mediaPlayer.stop();
												}

											}.start();
										}
									});
								}
							}
							else
							{
								mediaPlayer = MediaPlayer.create(context, R.raw.connect);
								mediaPlayer.start();
							}

						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

				}
				if (msg.what == 2) {
					ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);

					// EXITING triggers a fetch and the disconnect sound only when the button does
					// not already read Disconnected, so repeated EXITING reports don't refetch.
					if (!btnSlider.getText().toString().equals("Disconnected")) {
						trys = 4;
						atGetGeoLocation = new GeoLocation();
						asyncTask = atGetGeoLocation;
						atGetGeoLocation.link(SelectCountry.this);
						Log.e(TAG_FENTARA, btnSlider.getText().toString());
						Log.e(TAG_FENTARA, "--------------------------------EXITING START");
						atGetGeoLocation.execute("Disconnected");

						if(PreferenceManager.getInstance(getActivity()).getBooleanFromSettings(PreferenceManager.SOUND)){
							try
							{
								MediaPlayer.create(context, R.raw.disconnect).start();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				if (msg.what == 3) {
					btnSlider.setText("Authentication failed");
				}

				// Receives state of VpnStatus on each change if in "Test Main" View
				if (msg.what == 5) {
					String status = "";
					// Maps the raw state name to a localized label. A name not listed here leaves
					// status empty, so the button keeps its current text.
					if (states.equals("CONNECTING")) {
						status = context.getResources().getString(R.string.state_connecting);
					} else if(states.equals("AUTH")) {
						status = context.getResources().getString(R.string.state_auth);
					} else if(states.equals("GET_CONFIG")) {
						status = context.getResources().getString(R.string.state_get_config);
					} else if(states.equals("ASSIGN_IP")) {
						status = context.getResources().getString(R.string.state_assign_ip);
					} else if(states.equals("ADD_ROUTES")) {
						status = context.getResources().getString(R.string.state_add_routes);
					} else if(states.equals("DISCONNECTED")) {
						status = context.getResources().getString(R.string.state_disconnected);
					} else if(states.equals("RECONNECTING")) {
						status = context.getResources().getString(R.string.state_reconnecting);
					} else if(states.equals("EXITING")) {
						status = context.getResources().getString(R.string.state_exiting);
						ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);
					} else if(states.equals("RESOLVE")) {
						status = context.getResources().getString(R.string.state_resolve);
					} else if(states.equals("TCP_CONNECT")) {
						status = context.getResources().getString(R.string.state_tcp_connect);
					}
					// NOPROCESS clears position and check and redraws the list. If the button
					// still reads Connected, loadStatus refetches with the Disconnected label,
					// because check is now false.
					if(states.equals("NOPROCESS")){
						position = "";
						check = false;
						adapter.notifyDataSetChanged();
						if (btnSlider.getText().toString().equals("Connected")) {
							loadStatus();
							ivPublicIP.setImageResource(R.drawable.ic_security_black_48dp);
						}
					}
					if (!status.equals("")) {
						btnSlider.setText(status);
					}
				}

			}
		};
		this.savedInstanceState = savedInstanceState;
		// Records on the hosting activity's static fields which screen is showing.
		testMain.fragG = "Connection";
		testMain.fragC = "";

		try {
			// journalListView was set in onCreateView, which runs before onActivityCreated, so
			// fillList can attach its adapter here.
			fillList();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			// Pairs with addStateListener in onStart; an IllegalArgumentException from the removal
			// is ignored.
			VpnStatus.removeStateListener(statListener);
		} catch(IllegalArgumentException ex) {}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Adds StatListener to manage statuses
		VpnStatus.addStateListener(statListener);

		// Refresh membership type and remaining days
		try {
			// countryList may not be loaded yet; the resulting NullPointerException shows a
			// restart hint instead of membership data.
			testMain activity = (testMain) getActivity();
			tvMembershipType.setText(activity.countryList.membership);
			tvRemainingDays.setText(activity.countryList.daysleft);
		} catch (NullPointerException e) {
			tvMembershipType.setText("Please restart App");
			tvRemainingDays.setText("Please restart App");
		}

		try{
			if(strBtnSlider.equals("Connected")){
				btnSlider.setBackgroundColor(getResources().getColor(R.color.state_connected));
				btnSlider.setTextColor(getResources().getColor(R.color.white));
			}
			else{
				btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
				btnSlider.setTextColor(getResources().getColor(R.color.white));
			}
		} catch(NullPointerException e){}

		// The first start fetches the public IP, and only while the fragment is added. Later
		// starts reuse the texts saved in onPause.
		if (!load) {
			if (isAdded()) {
				String status = "Disconnected";
				if (check) {
					status = "Connected";
				}
				atGetGeoLocation = new GeoLocation();
				asyncTask = atGetGeoLocation;
				atGetGeoLocation.link(this);
				atGetGeoLocation.execute(status);
				load = true;
			}
		} else {
			// Restore the values saved in onPause()
			if (!tvRemainingDays.getText().toString().startsWith("0 ")) {
				// Reached only when the shown remaining days don't start with "0 "; in that case
				// the texts captured in onPause replace the current ones.
				btnSlider.setText(strBtnSlider);
				tvIPAddress.setText(strTvIP);
				tvCountrySlide.setText(strTvCountry);
				tvMembershipType.setText(strTvMembership);
				tvRemainingDays.setText(strTvDays);

				if(strBtnSlider.equals("Connected")){
					btnSlider.setBackgroundColor(getResources().getColor(R.color.state_connected));
					btnSlider.setTextColor(getResources().getColor(R.color.white));
				}
				else{
					btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
					btnSlider.setTextColor(getResources().getColor(R.color.white));
				}

				if (strBtnSlider.equals("Connected")) {
					ivPublicIP.setImageResource(R.drawable.icon);
				}

				String[] countryPrefix = getResources().getStringArray(
						R.array.countryCR);

				String[] countryName = getResources().getStringArray(
						R.array.countrysName);

				// Finds the code for the shown country name through the parallel arrays, then
				// resolves a drawable with that lowercased name. For example, if countryName[3]
				// matches, countryPrefix[3] in lower case names the flag. With no match, flagName
				// stays empty.
				String flagName = "";
				for (int i = 0; i < countryPrefix.length; i++) {
					if (countryName[i].equals(tvCountrySlide.getText()
							.toString())) {
						flagName = countryPrefix[i];
						break;
					}
				}
				int flagResource = getResources().getIdentifier(
						flagName.toLowerCase(),
						"drawable",
						getActivity().getPackageName());
				ivCountrySlide.setImageResource(flagResource);
			}

		}

		// VpnConnectService is started on every onStart, not only the first.
		Intent intent = new Intent(context, VpnConnectService.class);
		context.startService(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing dialog
		try {
			// Any exception here is ignored, and the finally block clears dialog either way.
			if (dialog.isShowing() && dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		} finally {
			dialog = null;
		}

		// Saving recentServers list on SharedPreferences
		testMain activity = (testMain) getActivity();

		// Writes the recent list into SavedInformation only when it has entries, so an empty list
		// leaves the stored string unchanged.
		if (activity.recentServersList.size() != 0) {
			Country.saveRecentServers(activity.recentServersList, mSettings);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Snapshot that onStart and onCreateView use to restore the panel after the view is
		// rebuilt.
		strBtnSlider = btnSlider.getText().toString();
		strTvIP = tvIPAddress.getText().toString();
		strTvCountry = tvCountrySlide.getText().toString();
		strTvMembership = tvMembershipType.getText().toString();
		strTvDays = tvRemainingDays.getText().toString();
	}

	void fillList() throws JSONException {
		// Filling recentServers list with the help of Preferences
		testMain activity = (testMain) getActivity();
		adapter = new ListAdapter(getActivity());
		// The server list is built once per activity; an existing non-empty serversList is reused
		// as is.
		if ((activity.serversList == null || activity.serversList.size() == 0)) {
			activity.serversList = new ArrayList<>();
			// Fill serverList with data from Get Servers
			if (activity.countryList != null && activity.countryList.status == 1) {
				String strServers = mSettings.getString("recentServers", "");
				for (int i = 0; i < activity.countryList.asPort.length; i++) {
					Country country = new Country(activity.countryList.asNameCountry[i], activity.countryList.asLinkflag[i],
							activity.countryList.asAddress[i], activity.countryList.asPort[i],
							activity.countryList.asProto[i]);
					activity.serversList.add(country);
				}
				// Recent servers are rebuilt from the saved string against the new serversList; an
				// empty string keeps the activity's current recent list.
				if (strServers.length() != 0) {
					activity.recentServersList = Country.retrieveRecentServers(strServers,
							activity.serversList);
				}
			}
		}

		adapterRecentServers = new ServersListAdapter(getActivity(),
				activity.recentServersList);

		adapterAllServers = new ServersListAdapter(getActivity(),
				activity.serversList);

		// Section order fixes the display: recent servers appear above all servers.
		adapter.addSection("RECENT SERVERS", adapterRecentServers);
		adapter.addSection("ALL SERVERS", adapterAllServers);

		// Setting adapter and listeners in order to track clicks on it
		journalListView.setAdapter(adapter);
		journalListView.setItemsCanFocus(true);
		// Item clicks go to ListViewItemClickListener, which receives the section adapter so it
		// can resolve the tapped row.
		journalListView
				.setOnItemClickListener(new ListViewItemClickListener(
						adapter, getActivity(), journalListView));

		// Eliminating unwanted dividers
		journalListView.setDivider(null);
		journalListView.setDividerHeight(0);
	}

	public void showDialog() {
		// The dialog cannot be cancelled, so it stays up until hideDialog dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("Downloading servers list...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	public void hideDialog() {
		try {
			if (dialog.isShowing() && dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		} finally {
			dialog = null;
		}
	}

	public void inputRecent(Country country, testMain activity) {
		// Verifying that a server entry exist or not in order
		// to avoid dupes on Recent Servers section
		boolean entryExist = false;

		int size = activity.recentServersList.size();

		// Compares by country name against every entry; one match is enough to skip the insert.
		for (int i = 0; i < size; i++) {
			if (activity.recentServersList.get(i).getNameCountry()
					.equals(country.getNameCountry())) {
				entryExist = true;
			}
		}

		// Input recent servers on list view only
		// if there is not duplication on entry
		if (!entryExist) {
			// Under five entries the country is inserted at the top. At five or more it overwrites
			// index 0, so this method never makes the list longer than five: with A to E stored,
			// adding F gives F, B, C, D, E.
			if (activity.recentServersList.size() < 5) {
				activity.recentServersList.add(0, country);
			} else {
				activity.recentServersList.set(0, country);
			}

			// Notifying changes to list (UI refresh)
			adapterRecentServers.notifyDataSetChanged();
			// Both adapters are notified, because the section adapter wraps the recent one.
			adapter.notifyDataSetChanged();
		}
	}

	public interface RecentCoutryManager {
		void addCountry(Country country);
		void clearRecentCountries();
	}

	/**
	 * Lets a task hold a reference to the fragment. link must be called before execute, because
	 * onPostExecute reads countryPrefix, countryName and resources through that reference.
	 */
	public interface MyAsync {
		void link(SelectCountry activity);
		void unLink();
	}

	public class GeoLocation extends AsyncTask<String, Void, String> implements MyAsync {
		SelectCountry activity;
		/**
		 * The label passed to execute; onPostExecute writes it to the button after a successful
		 * parse.
		 */
		String status = "";
		String ipFlag, iploc;
		
		@Override
		protected void onPreExecute() {
			try{
				// Skipped when the fragment is detached; a NullPointerException from missing views
				// is only logged.
				if (isAdded()){
					btnSlider.setText("Getting Public IP");
					btnSlider.setBackgroundColor(getResources().getColor(R.color.state_disconnected));
					btnSlider.setTextColor(getResources().getColor(R.color.white));
					Log.e(TAG_FENTARA, "onPreExecute GeoLocation");
				}
			}catch (NullPointerException ex){
				Log.e(TAG_FENTARA, "null");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;

			try {
				Log.e(TAG_FENTARA, "doInBackground GeoLocation");
				status = params[0];

				// The request goes to the helper's base URL plus a fixed path, with a 7-second
				// connect timeout and a 6-second read timeout.
				URL url = new URL(APiUrlHelper.getInstance(getActivity()).getUrl() + "/query/getgeoip/list/please/iploc/yes/secure/yes.json");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(6000);
				conn.setConnectTimeout(7000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				// Starts the query
				conn.connect();
				int response = conn.getResponseCode();
				Log.d(TAG_FENTARA, "The response is: " + response);
				is = conn.getInputStream();
				return readIt(is, 500);

			} catch (Exception e) {
				Log.e(TAG_FENTARA, "GetGeoLocation doInBackground=" + e.getStackTrace() + " " + e);
				// Any failure returns an empty string, which onPostExecute treats as a reason to
				// retry.
				return "";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Reads an InputStream and converts it to a String.
		public String readIt(InputStream stream, int len)throws IOException, UnsupportedEncodingException {
			// len is the chunk size, not a limit. The loop keeps reading until the end of the
			// stream, so a 1200-character reply is read as 500, 500 and 200.
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[len];
			StringBuilder text = new StringBuilder();
			for (int n; (n = reader.read(buffer)) != -1; ) {
				text.append(buffer, 0, n);
			}
			return text.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.e(TAG_FENTARA, "onPostExecute geolocation " + result);
			// A non-empty reply is parsed once. A parse failure sets "Not data from Internet" and
			// does not retry.
			if (!result.equals("")) {
				try {
					Log.e(TAG_FENTARA, "onPostExecute setting IP and Country");
					JSONObject obj = new JSONObject(result);
					// The data field holds a JSON string, which is parsed a second time to reach
					// ip and iploc.
					result = obj.getString("data");
					obj = new JSONObject(result);

					// ip is lowercased and matched against countryPrefix to get the display name,
					// and it also names the flag drawable. iploc is shown in the IP text view.
					ipFlag = obj.getString("ip");
					iploc = obj.getString("iploc");
					Log.d(TAG_FENTARA, "onPostExecute IP flag is: " + ipFlag + " iploc " + iploc);
					tvIPAddress.setText(iploc);

					String flag = "";
					for (int i = 0; i < activity.countryPrefix.length; i++) {
						if (activity.countryPrefix[i].equals(ipFlag.toLowerCase())) {
							flag = activity.countryName[i];
							break;
						}
					}

					ivCountrySlide.setImageResource(activity.getResources()
							.getIdentifier(ipFlag.toLowerCase(), "drawable",
											activity.getActivity().getPackageName()));

					tvCountrySlide.setText(flag);
					btnSlider.setText(status);

					Log.d(TAG_FENTARA, "onPostExecute Setting status to " + status);
					if (status.equals("Connected")) {
						btnSlider.setBackgroundColor(activity.getResources().getColor(R.color.state_connected));
						btnSlider.setTextColor(activity.getResources().getColor(R.color.white));
						ivPublicIP.setImageResource(R.drawable.icon);
					} else {
						btnSlider.setBackgroundColor(activity.getResources().getColor(R.color.state_disconnected));
						btnSlider.setTextColor(activity.getResources().getColor(R.color.white));
					}

					Log.e(TAG_FENTARA, " onPostExecute everything set");

				} catch (Exception e) {
					Log.d(TAG_FENTARA, "GetGeoLocation PostExecute=" + e.getStackTrace() + " " + e);
					btnSlider.setText("Not data from Internet");
				}
				asyncTask = null;
				Log.d(TAG_FENTARA, "onPostExecute asyncTask null");
			} else {
				// On an empty reply with trys at 4, the task is restarted four times (trys 3, 2,
				// 1, 0), so at most five requests run before asyncTask is cleared.
				if (trys == 0) {
					asyncTask = null;
					Log.d(TAG_FENTARA, "onPostExecute asyncTask null");
				} else {
					trys--;
					// Retries choose their label from check, not from the status this task was
					// given.
					String status = "Disconnected";
					if (check) {
						status = "Connected";
					}

					Log.d(TAG_FENTARA, "onPostExecute Exception occurred restarting");
					atGetGeoLocation = new GeoLocation();
					asyncTask = atGetGeoLocation;
					atGetGeoLocation.link(SelectCountry.this);
					atGetGeoLocation.execute(status);
				}
			}
		}


		@Override
		public void link(SelectCountry activity) {
			this.activity = activity;
		}

		@Override
		public void unLink() {
			this.activity = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The menu item toggles the bottom sheet the same way btnSlider does.
			case R.id.show_panel:
				if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				} else {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public static void quit() {
		// Ends the app's own process immediately, without further lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void selectListViewItem(int position) {
		// Only logs the position.
		Log.d(TAG_FENTARA, "position = >" + position);

	}

	// Gets the package name of the hosting activity
	public String getPackage() {
		return getActivity().getPackageName();
	}

	public class StatusListener implements VpnStatus.StateListener {
		@Override
		public void updateState(String state, String logMessage, int localizedResId, VpnStatus.ConnectionStatus level) {
			// states is written before any message is sent, so the handler reads the current state
			// when it handles message 5.
			states = state;
			Log.d("StatusListener", "Connection status " + state);
            if (state.equals("CONNECTED")) {
                Log.e(TAG_FENTARA,"--------------------------------CONNECTED ENTER");
            	// check is set just after message 1 is sent. If the button reads Disconnected,
            	// this branch also calls loadStatus directly.
            	handler.sendEmptyMessage(1);
            	check = true;
                if (btnSlider.getText().toString().equals("Disconnected")) {
                    loadStatus();
                    ivPublicIP.setImageResource(R.drawable.icon);
                }
            }
            if (state.equals("EXITING")) {
                Log.e(TAG_FENTARA, "--------------------------------EXITING ENTER");
                handler.sendEmptyMessage(2);
            }
            if (state.equals("AUTH_FAILED")) {
                handler.sendEmptyMessage(3);
            }
            // Every state, including those handled above, is also sent as message 5 for the label
            // update.
            handler.sendEmptyMessage(5);
		}	
	}

	public static void setStatus(int position) {
		// Stores the position in the static top and sets changeStatus.
		SelectCountry.top = position;
		SelectCountry.changeStatus = true;

	}

	static int top;

	public void loadStatus() {
		// Starts a fetch labelled from check and sets load, so onStart restores the saved texts
		// instead of fetching again. trys is not reset here.
		String status = "Disconnected";
		if (check) {
			status = "Connected";
		}
		atGetGeoLocation = new GeoLocation();
		asyncTask = atGetGeoLocation;
		atGetGeoLocation.link(this);
		atGetGeoLocation.execute(status);
		load = true;
	}
}
