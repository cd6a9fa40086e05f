package bee.ev.com.autumnlivewallpaperhd.data;

/**
 * Holds shared settings for the wallpaper: ad unit ids, the app name and package, and the default
 * interval.
 */
public class LWConstants {
	
   public static final String PREFERENCE_ADMOB_AD_ID = "ca-app-pub-0000000000000000/0000000000"; //change with your public id
   public static final String ADMOB_TEST_AD_ID = "ca-app-pub-3940256099942544/6300978111";  //test ID

   public static final String PREFERENCE_INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/1111111111"; //change with your public id
   public static final String ADMOB_TEST_INTERSTITIAL_AD_ID = "ca-app-pub-3940256099942544/1033173712";  //test ID

  
   
   public static final boolean ENABLE_TEST_AD = false; //when testing with test ad, change to true else false-----------------------<< IMPORTANT
   
   
   public static final String APP_NAME = "Autumn Live Wallpaper HD";
   /**
    * The rate button in LWSettings builds its store link from this, and LiveWallpaper looks up its
    * backgrounds in this package, so it must match the installed package.
    */
   public static final String PACKAGE_NAME = "bee.ev.com.autumnlivewallpaperhd";
     
     
   
   /**
    * This is kept as a String, so parse it before doing any arithmetic.
    */
   public final static String INTERVAL_DEFAULT_VALUE = "300";
   

}
