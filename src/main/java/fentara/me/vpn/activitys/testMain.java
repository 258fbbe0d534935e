/*
 * Hosts the main screen: a container (fragment2) holding the country selection fragment and the
 * settings, profile, buy, payments and support fragments, switched from a side drawer on phones or
 * a button panel on TV. Both navigation paths pass a numeric id to takeActionOnClick, which reads
 * back-stack entry names so the same screen is not stacked twice, and which hides the country
 * fragment rather than replacing it so it can be shown again later. Logout stops the VPN through
 * destroyService, clears the stored password, empties the back stack and runs a GetLogout task.
 * That task survives configuration changes through the retained non-configuration instance,
 * together with a progress dialog. The server lists and the drawer offset are carried across
 * recreation in the saved instance state.
 */
package fentara.me.vpn.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import de.blinkt.openvpn.activities.BaseActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.ServiceConfigurationError;

import fentara.me.vpn.CountryList;
import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.MyAsync;
import fentara.me.vpn.R;
import fentara.me.vpn.asyncs.GetLogout;
import fentara.me.vpn.fragments.BuyNowActivity;
import fentara.me.vpn.fragments.PaymentsActivity;
import fentara.me.vpn.fragments.ProfileActivity;
import fentara.me.vpn.fragments.SelectCountry;
import fentara.me.vpn.fragments.SettingsActivity;
import fentara.me.vpn.fragments.SupportActivity;
import fentara.me.vpn.items.Country;
import fentara.me.vpn.receivers.VpnConnectService;
import fentara.me.vpn.util.PreferenceManager;

/**
 * Implements the SelectCountry callback interface, so the country fragment can ask the activity to
 * clear or add recent servers; both callbacks act on the fragment held in the country field.
 */
public class testMain extends BaseActivity implements SelectCountry.RecentCoutryManager {

    /**
     * Holds the running logout task, if any; it is handed over to the next instance by
     * onRetainCustomNonConfigurationInstance.
     */
    MyAsync asyncTask = null;
	/**
	 * Set to true in onStart and false in onDestroy, so it stays true while the activity is
	 * stopped but not yet destroyed.
	 */
	public static boolean running=false;
    protected OpenVPNService mService;
	
	 SharedPreferences mSettings;
     private ServiceConnection mConnection;
     ProgressDialog dialog;
	 
	 SelectCountry country;
	 PaymentsActivity payment;
	
	FragmentManager fragmentManager;
	private Toolbar toolbar;
	
	public CountryList countryList;
	public static String fragG="Connection";
	public static String fragC="";
	private static String TAG_COUNTRY = "country";
	float openedDrawer=0f;
    /**
     * A one-element array; the element records whether the content was shifted open, and it is
     * saved and restored together with openedDrawer.
     */
    final boolean[] isOpened = {false};
    public ArrayList<Country>serversList;
	public ArrayList<Country> recentServersList = new ArrayList<>();
	public int bottomsheetState = BottomSheetBehavior.STATE_COLLAPSED;

	private boolean isTV;
	Drawer drawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_main);

		mSettings = getSharedPreferences("SavedInformation", MODE_PRIVATE);
		// Returns whatever the previous instance gave back from
		// onRetainCustomNonConfigurationInstance, so a non-null value means a logout was in
		// progress across a rotation; relinking it and reopening the dialog resumes that state.
		asyncTask = (MyAsync)getLastCustomNonConfigurationInstance();
        
        if(asyncTask!=null)
        {
            asyncTask.link(this);
            showDialog();
        }
		
		fragmentManager = getSupportFragmentManager();
        getIntent().getStringExtra("newuser").equals("yes");
		
		
		// A non-null bundle means the activity is being recreated, so the fragment manager has
		// already restored the country fragment and it is looked up by tag instead of being added
		// again.
		if(savedInstanceState!=null)
		{
			if(savedInstanceState.containsKey("server")){
				serversList=savedInstanceState.getParcelableArrayList("server");
				// getParcelableArrayList may return null even when the key exists, so an empty
				// list keeps later code from working on null.
				if (serversList==null) {
					serversList=new ArrayList<>();
				}
			}
			if (savedInstanceState.containsKey("recent")) {
				recentServersList = savedInstanceState.getParcelableArrayList("recent");
				if (recentServersList == null) {
					recentServersList = new ArrayList<>();
				}
			}
            if(country==null)
                country = (SelectCountry) fragmentManager.findFragmentByTag(TAG_COUNTRY);
			}

		else {
			Log.d("TAG", "IN");
			// On a fresh start the country fragment becomes the first back-stack entry under
			// TAG_COUNTRY; takeActionOnClick relies on at least one entry being present when it
			// reads the top entry.
			country = new SelectCountry();

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fragment2, country, TAG_COUNTRY);
			ft.addToBackStack(TAG_COUNTRY);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();


			Intent intent=getIntent();
			// countryList is read from the launching intent only on a fresh start; after
			// recreation it is not restored here.
			countryList=intent.getParcelableExtra("CountryList");
		}
        
        toolbar =(Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        if(toolbar!=null)
        getSupportActionBar().setTitle(R.string.app_name);

		// Once bound, stops the running VPN and unbinds again
		mConnection=new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
				mService=binder.getService();
				
				// The connected profile is marked disconnected before the stop request, so this
				// happens even when the management interface is missing.
				ProfileManager.setConntectedVpnProfileDisconnected(testMain.this);
				if(mService != null && mService.getManagement() != null) {
					mService.getManagement().stopVPN(true);
					
					ListViewItemClickListener.setViewWhite();
				}
				unbindService(mConnection);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService=null;
			}
		};
		// On a fresh start savedInstanceState is null, so the NullPointerException is caught and
		// the container offset and isOpened keep their defaults.
		try {
			if (savedInstanceState.getBoolean("isOpened")) {
				((FrameLayout) findViewById(R.id.fragment2)).setTranslationX(savedInstanceState.getFloat("openedDrawer"));
				isOpened[0] = savedInstanceState.getBoolean("isOpened");
				openedDrawer = savedInstanceState.getFloat("openedDrawer");
			}
		} catch (NullPointerException ignored){}

		// Television mode decides in buildDrawer whether a button panel or a side drawer is built.
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

		buildDrawer();
    }

    /**
     * Builds the navigation UI: on TV a button panel, otherwise a side drawer with an account
     * header showing the stored username. Both forward the chosen id to takeActionOnClick; drawer
     * identifiers 1, 2, 6 and 7 map to connection, settings, support and logout.
     */
    private void buildDrawer() {
	    IconicsDrawable supportDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_account_box).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable settingsDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_settings).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable profileDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_folder_person).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable payDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_card).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable padlockDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_shield_security).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable checkDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_check).color(getResources().getColor(R.color.grey_700)).sizeDp(24);
		IconicsDrawable logoutDrawable = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_run).color(getResources().getColor(R.color.grey_700)).sizeDp(24);

	    if (isTV) {
		    // On TV the drawer is replaced by a button panel; button tags hold the item ids
		    View.OnClickListener onClickListener = new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
				    // The tag is parsed as an int from a String, so each clickable panel button
				    // needs a numeric string tag in the layout, or parseInt throws.
				    long tag = Integer.parseInt((String) view.getTag());
				    takeActionOnClick(tag);
			    }
		    };
		    findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
		    Button button = (Button) findViewById(R.id.connection);
		    button.setCompoundDrawables(padlockDrawable, null, null, null);
		    button.setOnClickListener(onClickListener);

		    button = (Button) findViewById(R.id.settings);
		    button.setCompoundDrawables(settingsDrawable, null, null, null);
		    button.setOnClickListener(onClickListener);

		    // Profile, buy-now and payments buttons get icons but are then hidden, so on TV only
		    // connection, settings, support and logout are reachable.
		    button = (Button) findViewById(R.id.profile);
		    button.setCompoundDrawables(profileDrawable, null, null, null);

		    button = (Button) findViewById(R.id.buynow);
		    button.setCompoundDrawables(checkDrawable, null, null, null);

		    button = (Button) findViewById(R.id.your_payments);
		    button.setCompoundDrawables(payDrawable, null, null, null);

		    button = (Button) findViewById(R.id.profile);
		    button.setVisibility(View.GONE);

		    button = (Button) findViewById(R.id.buynow);
		    button.setVisibility(View.GONE);

		    button = (Button) findViewById(R.id.your_payments);
		    button.setVisibility(View.GONE);

		    button = (Button) findViewById(R.id.support);
		    button.setCompoundDrawables(supportDrawable, null, null, null);
		    button.setOnClickListener(onClickListener);

		    button = (Button) findViewById(R.id.logout);
		    button.setCompoundDrawables(logoutDrawable, null, null, null);
		    button.setOnClickListener(onClickListener);
	    } else {
		    Drawable drawable = getResources().getDrawable(R.drawable.header);
		    AccountHeader headerResult = new AccountHeaderBuilder()
				    .withActivity(this)
				    .withSelectionListEnabled(false)
				    .addProfiles(new ProfileDrawerItem().withName(PreferenceManager.getInstance(this).getStringFromMSettings("username")).withIcon(R.drawable.profile6))
				    .withHeaderBackground(drawable)
				    .build();

		    String[] strings = getResources().getStringArray(R.array.drawer_array);
		    // The string array is indexed at 0, 1, 5 and 6, so drawer_array needs at least seven
		    // entries.
		    drawer = new DrawerBuilder()
				    .withActivity(this)
				    .withTranslucentStatusBar(false)
				    .withToolbar(toolbar)
				    .withAccountHeader(headerResult)
				    .addDrawerItems(
						    new PrimaryDrawerItem().withName(strings[0]).withIcon(padlockDrawable).withIdentifier(1).withSelectable(true),
						    new PrimaryDrawerItem().withName(strings[1]).withIcon(settingsDrawable).withIdentifier(2).withSelectable(true),
						    new PrimaryDrawerItem().withName(strings[5]).withIcon(supportDrawable).withIdentifier(6).withSelectable(true),
						    new PrimaryDrawerItem().withName(strings[6]).withIcon(logoutDrawable).withIdentifier(7).withSelectable(true)
				    )
				    .build();

		    drawer.setOnDrawerItemClickListener (new Drawer.OnDrawerItemClickListener() {
			    @Override
			    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
				    if (drawerItem != null) {
					    System.out.println("testMain.onItemClick "+ getSupportFragmentManager().getBackStackEntryCount());
					    long tag = drawerItem.getIdentifier();
					    takeActionOnClick(tag);
				    }
				    // Returning false lets the drawer library handle the click as usual after the
				    // action has been taken.
				    return false;
			    }
		    });
	    }
    }

		/**
		 * Switches the content for an id from 1 to 7; other values do nothing. Each branch except
		 * logout reads the name of the top back-stack entry, so it needs at least one entry to
		 * exist, and it does nothing when that screen is already on top. The network state is read
		 * once here and checked only for buy (4) and payments (5).
		 */
		public void takeActionOnClick(long tag) {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

			int idx = fragmentManager.getBackStackEntryCount();

			// Returns to the country screen. If a country fragment exists, the loop walks down
			// from the top to find its entry and pops everything above it. Example: stack
			// [country, settings, support], idx 3; the loop finds country at i 0 and pops from
			// index 1 inclusive, which removes settings and support. The country fragment is then
			// shown again, because the other screens hid it. A new one is created only when none
			// is found.
			if (tag == 1) {
				fragmentManager = getSupportFragmentManager();
				if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals(TAG_COUNTRY)) {
					boolean newFrag = true;
					Fragment fr = fragmentManager.findFragmentByTag(TAG_COUNTRY);
					if (country != null && fr != null) {
						country = (SelectCountry) fr;
						for(int i=idx-1; i>=0; i--) {
							if (fragmentManager.getBackStackEntryAt(i).getName().equals(TAG_COUNTRY)) {
								fragmentManager.popBackStack(i+1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								fragmentManager.beginTransaction().show(country).commit();
								newFrag = false;
								break;
							}
						}
					}
					if (newFrag) {
						country = new SelectCountry();

						FragmentTransaction ft = fragmentManager.beginTransaction();
						ft.replace(R.id.fragment2, country, TAG_COUNTRY);
						ft.addToBackStack(TAG_COUNTRY);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
					getSupportActionBar().setTitle(R.string.app_name);
				}
				closeDrawer();
			} else if (tag == 2) {
				fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals("settings")) {
					Fragment fr = new SettingsActivity();

					// When the country fragment is visible it is hidden in its own transaction and
					// the new screen is added over it, which keeps the country fragment and its
					// state; otherwise the current screen is replaced.
					if (country != null && country.isVisible()) {
						fragmentManager.beginTransaction().hide(country).commit();
						ft.add(R.id.fragment2, fr);
					} else {
						ft.replace(R.id.fragment2, fr);
					}
					ft.addToBackStack("settings");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					getSupportActionBar().setTitle("Settings");
				}
				closeDrawer();
			} else if (tag == 3) {
				fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals("profile")) {
					Fragment fr = new ProfileActivity();

					if (country != null && country.isVisible()) {
						fragmentManager.beginTransaction().hide(country).commit();
						ft.add(R.id.fragment2, fr);
					} else {
						ft.replace(R.id.fragment2, fr);
					}
					ft.addToBackStack("profile");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					getSupportActionBar().setTitle("Profile");
				}
				closeDrawer();
			} else if (tag == 4) {
				// Buy and payments need an active connection; without one a toast is shown and the
				// drawer stays open.
				if (netInfo != null && netInfo.isConnected()) {
					fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals("buy")) {
						Fragment fr = new BuyNowActivity();

						if (country != null && country.isVisible()) {
							fragmentManager.beginTransaction().hide(country).commit();
							ft.add(R.id.fragment2, fr);
						} else {
							ft.replace(R.id.fragment2, fr);
						}
						ft.addToBackStack("buy");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						getSupportActionBar().setTitle("Buy Now");
					}
					closeDrawer();
				} else {
					Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
				}
			} else if (tag == 5) {
				if (netInfo != null && netInfo.isConnected()) {
					fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals("payments")) {
						Fragment fr = new PaymentsActivity();

						if (country != null && country.isVisible()) {
							fragmentManager.beginTransaction().hide(country).commit();
							ft.add(R.id.fragment2, fr);
						} else {
							ft.replace(R.id.fragment2, fr);
						}
						ft.addToBackStack("payments");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
						getSupportActionBar().setTitle("Payments");
					}
					closeDrawer();
				} else {
					Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
				}
			} else if (tag == 6) {
				fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!fragmentManager.getBackStackEntryAt(idx - 1).getName().equals("support")) {
					Fragment fr = new SupportActivity();

					if (country != null && country.isVisible()) {
						fragmentManager.beginTransaction().hide(country).commit();
						ft.add(R.id.fragment2, fr);
					} else {
						ft.replace(R.id.fragment2, fr);
					}
					ft.addToBackStack("support");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
					getSupportActionBar().setTitle("Support");
				}
				closeDrawer();
			} else if (tag == 7) {
				// Logout: the VPN is torn down first, then the saved password is blanked so no
				// automatic login can reuse it.
				destroyService();
				SharedPreferences.Editor editor = mSettings.edit();
				editor.putString("password", "");
				editor.apply();
				// The loop pops once for each entry counted at the start, so the back stack is
				// empty before the logout task runs.
				for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--) {
					getSupportFragmentManager().popBackStackImmediate();
				}
				GetLogout logout = new GetLogout();
				// Held in asyncTask so a configuration change during logout retains and relinks the
				// task.
				asyncTask = logout;
				logout.link(this);
				logout.execute();
			}
		}

	/**
	 * Used after navigation; on TV drawer is null and this does nothing.
	 */
	private void closeDrawer() {
		if (drawer != null && drawer.isDrawerOpen())
			drawer.closeDrawer();
	}

    @Override
    protected void onStart()
    {
    	super.onStart();
    	running=true;
    	
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
   	public void onNewIntent(Intent intent) {
 		super.onNewIntent(intent);
 		setIntent(intent);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			String newintent = extras.getString("reconnect");
			if (newintent != null) {

				new AlertDialog.Builder(this)
						.setTitle("Failed to connect")
						.setMessage("FentaRa has trouble reconnecting to the server. Please make sure your network connection is active and try again.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
		}

    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

 	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }
 	
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 	    // Back never pops the fragment stack: it closes an open drawer, or sends the task to the
 	    // background when SelectCountry.check is set, or otherwise finishes the activity.
 	    if (keyCode == KeyEvent.KEYCODE_BACK ) {

			if (drawer != null && drawer.isDrawerOpen()) {
				drawer.closeDrawer();
				return true;
			}

			if (country!=null && SelectCountry.check)
		    {
				
				// Moving the task to the back keeps the activity alive instead of destroying it.
				moveTaskToBack(true);

				
				return true;
			}else{

				finish();
			    return true;
			
		}
 	}else
 	     return super.onKeyDown(keyCode, event);
 	}

	@Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	running=false;
    }
    
    @Override
	 public Object onRetainCustomNonConfigurationInstance(){
    	// The task is unlinked so it does not refer to the activity being destroyed; onCreate of
    	// the next instance relinks it.
    	if (asyncTask!=null) {
    		 asyncTask.unLink();
			return asyncTask;
		}
    	else 
			return super.onRetainCustomNonConfigurationInstance();
	    }
    
	 
	
	 /**
	  * Creates a new non-cancelable dialog each time; hideDialog expects this to have run first,
	  * since it calls isShowing on the dialog without a null check.
	  */
	 public void showDialog(){

		 dialog = new ProgressDialog(this);
		
			dialog.setMessage("Logout from service...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);		
			dialog.show();
	    }
	    
	 public void hideDialog(){
		
		 if (dialog.isShowing()) {
			 dialog.dismiss();
			
		}
		 // Clearing the field means a second hideDialog call without a new showDialog would hit
		 // null.
		 dialog=null;
	 }

	/**
	 * Stops the VPN in two ways, by opening HardDisconnectVPN and by sending VpnConnectService a
	 * destroy_service extra. It then turns off the reconnect flag and clears "ch", so no reconnect
	 * follows the logout.
	 */
	public void destroyService() {
		try{

			startActivity(new Intent(testMain.this, HardDisconnectVPN.class));

			Intent intent = new Intent(testMain.this, VpnConnectService.class);
			intent.putExtra("destroy_service", "destroy_service");
			startService(intent);
			PreferenceManager.getInstance(this).storeBooleanToSettings(PreferenceManager.RECONNECT, false);
			PreferenceManager.getInstance(this).storeToMSettings("ch", "");
		} catch (ServiceConfigurationError e) {}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back: isOpened, openedDrawer, server and
		// recent.
		outState.putBoolean("isOpened", isOpened[0]);
		outState.putFloat("openedDrawer", openedDrawer);
		outState.putParcelableArrayList("server", serversList);
		outState.putParcelableArrayList("recent", recentServersList);
	}

	@Override
	public void clearRecentCountries() {
		Country.clearRecentServers(mSettings);
		this.recentServersList.clear();
		country.adapterRecentServers.notifyDataSetChanged();
		country.adapter.notifyDataSetChanged();
	}

	@Override
	public void addCountry(Country country1) {
		country.inputRecent(country1, this);
	}
}
