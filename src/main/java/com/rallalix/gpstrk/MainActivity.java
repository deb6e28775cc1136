/*
 * Hosts the app's main screen: on launch it hands a viewed or shared file to FileImportService,
 * builds the toolbar and an icon tab bar backed by a fragment pager, and records in the
 * "SystemStatus" preference whether the app counts as licensed. Bit 0 of that preference is the
 * shared licence flag; onCreate reads it, and the licence callbacks set or clear it, then
 * broadcast "SettingsChanged" so other parts of the app reload settings. Refusals and errors from
 * the licence check are shown through showLicenseError, which can restart checkLicense. The
 * app-wide state (preferences, handlers, broadcaster, callback manager) comes from the
 * TrackManager instance created first in onCreate.
 */
package com.rallalix.gpstrk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;

import com.rallalix.gpstrkmini_android.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
	// Fields
	TrackManager			services;
	com.google.android.vending.licensing.LicenseChecker	licenseChecker;
	// Salt for the license obfuscator
	private 	static final byte[]		obfuscatorSalt = new byte [] {
	    		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	    	};

	// Methods
	void showLicenseError(final int reason, final int responseCode) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.LicenseCheckFailed)
    		.setCancelable(false)		// not cancelable
    	;

		// Reason 291 offers to check the license again
		if (reason == 291) {
			builder
    			.setMessage(R.string.LicenseCheckRetryMsg)
    			.setPositiveButton(R.string.CheckLicense, new DialogInterface.OnClickListener() {
    				@Override
					public void onClick(DialogInterface arg0, int arg1) {		// start over
    					checkLicense();
    				}
    			})
			;
		}
		else if (1 < responseCode) {
			builder.setMessage(String.format(getString(R.string.LicenseCheckFailureMsg), responseCode));
		}
		else {
			builder.setMessage(R.string.LicenseCheckUnlicensedMsg);
		}

		builder.show();
	}

	/**
	 * Builds a new checker for each call, so a retry from the dialog replaces the previous one in
	 * licenseChecker. ANDROID_ID and the package name, together with the salt, key the
	 * server-managed policy's cached licence data to this device and app.
	 */
	void checkLicense() {
	    final String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

	    licenseChecker = new com.google.android.vending.licensing.LicenseChecker(this,
	    		new com.google.android.vending.licensing.ServerManagedPolicy(this, new com.google.android.vending.licensing.AESObfuscator(obfuscatorSalt, getPackageName(), deviceId)),
	    		getString(R.string.GooglePlayAppLicenseKey)
	    );

	    licenseChecker.checkAccess(new com.google.android.vending.licensing.LicenseCheckerCallback() {
	    	@Override
			public void allow(final int response) {
	    		// Results arrive asynchronously, so they are ignored once the activity is closing;
	    		// this avoids writing state or opening a dialog for an activity that is going
	    		// away.
	    		if (isFinishing()) {
	    			return;
				}

	    		final android.content.SharedPreferences.Editor editor =services.prefs.edit();
	    		// OR-ing in 1 keeps the other status bits; for example, a stored 4 becomes 5.
	    		editor.putInt("SystemStatus", services.prefs.getInt("SystemStatus", 0) | 1);
	    		editor.commit();
	    		services.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
	    		TrackUtils.discardMessage(String.format("allow 0x%x", response));
	    	}

	    	@Override
			public void dontAllow(final int response) {
	    		if (isFinishing()) {
	    			return;
				}

	    		final android.content.SharedPreferences.Editor editor =services.prefs.edit();
	    		// AND with ~1 clears only bit 0; for example, a stored 5 becomes 4.
	    		editor.putInt("SystemStatus", services.prefs.getInt("SystemStatus", 0) & ~1);
	    		editor.commit();
	    		services.localBroadcastManager.sendBroadcast(new Intent("SettingsChanged"));
	    		TrackUtils.discardMessage(String.format("dontAllow 0x%x", response));
	    		// The dialog is posted to services.mainHandler, so it is built on that handler's
	    		// thread and not on the thread that delivered the callback.
	    		services.mainHandler.post(new Runnable() {
	    			@Override
					public void run() {
	    				showLicenseError(response, 0);
	    			}
	    		});
	    	}

	    	@Override
			public void applicationError(final int errorCode) {
	    		if (isFinishing()) {
	    			return;
				}

				TrackUtils.logError("checkLicense applicationError " + errorCode);
	    		services.mainHandler.post(new Runnable() {
	    			@Override
					public void run() {
	    				// Passing 561 means the 291 retry branch is never taken here; an errorCode
	    				// above 1 shows the failure text with the code, and otherwise the
	    				// unlicensed text is shown.
	    				showLicenseError(561, errorCode);
	    			}
	    		});
	    	}
	    });
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the shared callback manager, so flows it started get their
        // answers back here.
        services.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The saved state is not handed to the superclass, so the framework does not restore
        // earlier fragments and the pager creates new ones through getItem.
        super.onCreate(null);
        services = TrackManager.initInstance(getApplicationContext());
        TrackUtils.noOp();

        // Process intent
        final Intent intent = getIntent();
        final String action = intent.getAction();
        TrackUtils.discardMessage(String.format("savedState=%s intent=%s", savedInstanceState, intent.toString()));
        // The import runs only on a fresh start, so recreating the activity, for example after
        // rotation, does not import the same file again.
        if ((null == savedInstanceState)
        && (null != action)
        && (action.equals(Intent.ACTION_VIEW)
          || action.equals(Intent.ACTION_SEND)
         )
        ) {
	        Intent importService = new Intent(this, FileImportService.class);
	        // A shared file comes as EXTRA_STREAM rather than as the data.
	        importService.setData(intent.getData() != null ? intent.getData() : (android.net.Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
	        startService(importService);
	        services.showProgress(this);
        }

        // Lock to portrait mode for small screens
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Set view
        setContentView(R.layout.activity_main);

        // Set toolbar
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        setSupportActionBar(toolbar);

        // If the layout has tabs, configure them
        if (null != tabLayout) {
	        // Set pager
	        final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
	        final MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
	        viewPager.setAdapter(adapter);
	        tabLayout.setupWithViewPager(viewPager);

	        // Create icons and set colors
	        final IconDrawable[] icons = {
	        	new IconDrawable(this, MaterialIcons.md_settings_input_antenna),
				new IconDrawable(this, MaterialIcons.md_format_list_bulleted),
	        	new IconDrawable(this, MaterialIcons.md_settings)
	        };

	        // The selected tab's icon takes the accent colour and the tab it leaves turns white
	        // again; reselecting changes nothing.
	        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(final TabLayout.Tab tab) {
					((IconDrawable)tab.getIcon()).colorRes(R.color.accentColor);
				}

				@Override
				public void onTabUnselected(final TabLayout.Tab tab) {
					((IconDrawable)tab.getIcon()).colorRes(android.R.color.white);
				}

				@Override
				public void onTabReselected(final TabLayout.Tab tab) {
					// not used
				}

	        });

	        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

	        // Every icon starts white, so that only the selected tab is highlighted once tab 0 is
	        // chosen.
	        if (adapter.getCount() == 2) {
		        tabLayout.getTabAt(0).setIcon(icons[0]);
		        tabLayout.getTabAt(1).setIcon(icons[2]);
		        icons[0].colorRes(android.R.color.white);
		        icons[2].colorRes(android.R.color.white);
	        } else {
	        	tabLayout.getTabAt(0).setIcon(icons[0]);
	        	tabLayout.getTabAt(1).setIcon(icons[1]);
	        	tabLayout.getTabAt(2).setIcon(icons[2]);
		        icons[0].colorRes(android.R.color.white);
		        icons[1].colorRes(android.R.color.white);
		        icons[2].colorRes(android.R.color.white);
	        }

	        // If tab 0 is already selected, select() only calls onTabReselected, which does
	        // nothing, so the icon of the current tab is coloured directly as well.
	        tabLayout.getTabAt(0).select();
	        ((IconDrawable)tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getIcon()).colorRes(R.color.accentColor);
        }

        // Check license
    	if (0 == (services.prefs.getInt("SystemStatus", 0) & 1)) {
        	if ("gpstrkmini".equals("gpstrk")) {
        		checkLicense();
        	}
        	else {
    	    	final android.content.SharedPreferences.Editor editor = services.prefs.edit();
	    		editor.putInt("SystemStatus", services.prefs.getInt("SystemStatus", 0) | 1);
	    		editor.commit();
        	}
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        TrackUtils.discardMessage("MainActivity.onDestroy");
		// licenseChecker stays null unless checkLicense has run, so the checker is released only
		// if one was created.
		if (null != licenseChecker) {
    		licenseChecker.onDestroy();
    	}
    }

    @Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    // If request is cancelled, the result arrays are empty.
    	TrackUtils.noOp();
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Request code 1 is the fine-location request and 2 is the external-storage write request;
	    // an empty grantResults array, from a cancelled request, counts as denied.
	    switch (requestCode) {
	        case 1: {
	            TrackUtils.discardMessage((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                ? "PERMISSION_REQUEST_ACCESS_FINE_LOCATION granted"
	                : "PERMISSION_REQUEST_ACCESS_FINE_LOCATION denied"
	            );
	            break;
	        }
	        case 2: {
	            TrackUtils.discardMessage((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
	                ? "PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE granted"
	                : "PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE denied"
	            );
	            break;
	        }
	    }
	}

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        TrackUtils.discardMessage("MainActivity.onSaveInstanceState");
    }

    // Inner classes
    public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public MainPagerAdapter(final android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int dpWidth = (int)(metrics.widthPixels / metrics.density);

            // With these literals the condition is false, so positions 0 and 1 give the console
            // and settings pages; any other position falls through and returns null.
            if (!"gpstrkmini".equals("gpstrkmini") && (600 > dpWidth)) {
	        	// On narrow screens, there are three tabs
		        switch (position) {
		            case 0:  return new ConsoleFragment();
		            case 1:  return new TracksFragment();
		            case 2:  return new SettingsFragment();
		        }
	        }
	        else {
		        // Otherwise there are two tabs
		        switch (position) {
		            case 0:  return new ConsoleFragment();
		            case 1:  return new SettingsFragment();
		        }
	        }
            return null;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Tabs carry only icons, so no title is supplied for any page.
            return null;
        }

        @Override
        public int getCount() {
            final DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int dpWidth = (int)(metrics.widthPixels / metrics.density);
            // This must agree with getItem: with these literals it returns 2, which matches the
            // two-tab icon branch in onCreate.
            return (!"gpstrkmini".equals("gpstrkmini") && (600 > dpWidth)) ? 3 : 2;
        }
    }
}
