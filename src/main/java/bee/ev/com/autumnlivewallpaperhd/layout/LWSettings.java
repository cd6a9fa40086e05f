/*
 * Settings screen built from R.xml.settings that also runs an interstitial ad. The three
 * checkboxes share one change counter, and every odd-numbered change shows the ad if it has
 * finished loading. A new ad is requested when the screen opens and again each time a shown ad is
 * closed. The rate preference opens the store page for this package.
 */
package bee.ev.com.autumnlivewallpaperhd.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import bee.ev.com.autumnlivewallpaperhd.R;
import bee.ev.com.autumnlivewallpaperhd.data.LWConstants;
import bee.ev.com.autumnlivewallpaperhd.utils.LWAppRater;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class LWSettings extends PreferenceActivity implements OnPreferenceClickListener {

	private SharedPreferences sharedPrefs;
    
    private CheckBoxPreference shuffle;
    
    public static final int ENABLE_SHUFFLE_CODE = 1;
    public static final int ENABLE_TAP_TO_SKIP_CODE = 2;
    public static final int ENABLE_SPARKS = 3;
    private CheckBoxPreference tapToSkip;
    private CheckBoxPreference enableSparks;
        
    public final static int RESULT_SUCCESS = 1;
    public final static int RESULT_FAIL = 2;
    private PublisherInterstitialAd mPublisherInterstitialAd;
    private int checkboxChangeCount;
    
	@Override
    protected void onCreate(Bundle icicle) {
		
        super.onCreate(icicle);
        
        // Shared by all three checkbox listeners and reset each time the activity is created, so
        // the first change after opening always counts as 1.
        checkboxChangeCount = 0;
        
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        
        // Must run before the findPreference calls below, which return null for keys not yet
        // loaded.
        addPreferencesFromResource(R.xml.settings);

        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        
        mPublisherInterstitialAd.setAdUnitId(LWConstants.PREFERENCE_INTERSTITIAL_AD_ID);
        
        mPublisherInterstitialAd.setAdListener(new AdListener() {
          @Override
          public void onAdClosed() {
            // Reloading right after a close means an ad is ready again by the next odd-numbered
            // change, if loading succeeds in time.
            requestNewInterstitial();
          }
        });
        // Loading is asynchronous, so changes made before it completes pass the isLoaded check as
        // false and show nothing.
        requestNewInterstitial();
        
        // every other checkbox change shows the interstitial, if one is loaded
        enableSparks = (CheckBoxPreference) findPreference("check_enable_particle");
        enableSparks.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{            
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
            	// Example: toggling sparks gives count 1 (odd, ad shown), then toggling shuffle
            	// gives 2 (skipped), then tap-to-skip gives 3 (shown again).
            	checkboxChangeCount++;
        		
        		if( (checkboxChangeCount % 2) == 1)
        		{
        			if (mPublisherInterstitialAd.isLoaded())
        		      mPublisherInterstitialAd.show();
        		}
        		
                // Returning true lets the checkbox store its new value; false would reject the
                // change.
                return true;
            } 

		});
        
        
        // The key must exist in R.xml.settings, or the null result makes the next call throw
        // NullPointerException.
        shuffle = (CheckBoxPreference) findPreference("shuffle");
        shuffle.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{            
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
            	checkboxChangeCount++;
        		
        		if( (checkboxChangeCount % 2) == 1)
        		{
        			if (mPublisherInterstitialAd.isLoaded())
        		      mPublisherInterstitialAd.show();
        		}
        		
                return true;
            } 

		});
        
                 
        tapToSkip = (CheckBoxPreference) findPreference("check_tap_to_skip");
        tapToSkip.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{            
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
            	checkboxChangeCount++;
        		
        		if( (checkboxChangeCount % 2) == 1)
        		{
        			if (mPublisherInterstitialAd.isLoaded())
        		      mPublisherInterstitialAd.show();
        		}
        		
                return true;
            } 

		});
      
        
        // get the preference reference with the key value
        Preference rateThisAppBtn = findPreference("button_rate");
        rateThisAppBtn.setOnPreferenceClickListener(this);
        
        // Called on every creation of this screen, not only on first install.
        LWAppRater.appLaunched(this);
        
    }
    
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
	
    
	public boolean onPreferenceClick(Preference pref) 
	{
		// Only the rate button is registered with this listener, but the key check keeps other
		// preferences from opening the store.
		if (pref.getKey().equals("button_rate")) 
		{
		   
		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LWConstants.PACKAGE_NAME )));
		} 

		// Returning false reports the click as unhandled, so the preference's default click
		// handling still runs.
		return false;
	}
	
	  private void requestNewInterstitial() {
	    // Only the emulator is marked as a test device; real devices receive ads from the
	    // configured unit.
	    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	         .build();
	 
	    mPublisherInterstitialAd.loadAd(adRequest);
	  }


}
