/*
 * Hosts three tabs that each run ListActivity with a different "START" extra, keeps app-wide
 * settings in public static fields that other activities read and write, and manages the in-app
 * purchase that hides the banner ad. onCreate loads preferences, runs one-time upgrade steps,
 * starts billing setup, builds the tabs and may show a reminder dialog. Billing is asynchronous:
 * setup finishes, then the inventory query runs, and its listener sets noAds and inventoryLoaded
 * before calling refreshAds. The options menu is rebuilt on every tab change, and its actions are
 * forwarded to the current tab's ListActivity.
 */
package torrolor.gatm;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import torrolor.gatm.billing.IabHelper;
import torrolor.gatm.billing.IabResult;
import torrolor.gatm.billing.Inventory;
import torrolor.gatm.billing.Purchase;

import java.io.File;

public class MainActivity extends TabActivity {

  // Global choice of start tab mode
  public static int browseStartMode = 3;
  /**
   * Loaded from preferences "create", "custom" and "starttab" in onCreate; startTab is used
   * directly as a tab index (0 browse, 1 create, 2 custom).
   */
  public static int createStartMode = 1;
  public static int customStartMode = 1;
  public static int startTab        = 1;
  
  // Set to 2 only when started to pick files
  public static int pickMode = 1;
  
  // 20 = List, 21 = Grid
  public static int viewMode = 20;

  public static boolean browseListChanged = false;
  public static boolean createListChanged = false;
  
  public static boolean captionsViewed = false;

  public static boolean createFavoritesChanged = false;
  /**
   * Becomes true only after a successful inventory query; it gates the purchase flow, the
   * remove-ads menu item and the ad refresh in onResume, and being static it outlives this
   * activity instance.
   */
  public static boolean inventoryLoaded = false;
  public static boolean customFavoritesChanged = false;
  
  public static boolean browseFavoritesChanged = false;

  public static boolean favoriteToggled = false;
  /**
   * Not read from preferences; it is recomputed from the inventory on each launch and set directly
   * by a successful noads purchase.
   */
  public static boolean noAds = false;
  
  public static long lastMemeId = -1;

  public static boolean downloadingAll = false;
  
  private TabHost tabHost;
  /**
   * Set to null in onDestroy so the billing callbacks below can tell the activity was disposed and
   * ignore late results.
   */
  private IabHelper billingHelper;
  
  IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.e("GatmIab", "Purchase finished: " + result + ", purchase: " + purchase);
      
      // if we were disposed of in the meantime, quit.
      if (billingHelper == null) return;
      
      // Failed purchases and payload mismatches return early, leaving noAds unchanged.
      if (result.isFailure()) {
        // Handle error
        Log.e("GatmIab", "Error purchasing: " + result);
        return;
      } else if (!isPurchaseVerified(purchase)) {
        Log.e("GatmIab", "Error purchasing. Authenticity verification failed.");
        return;
      }
            
      Log.d("GatmIab", "Purchase successful.");
            
      // Upgrade to noads!
      if (purchase.getSku().equals("noads")) {
        Log.d("GatmIab", "Purchase is noads upgrade. Congratulating user.");
        // Only the "noads" SKU changes state; any other successful purchase is just logged.
        noAds = true;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Writing adsreminder true makes the AdsReminderDialog condition in onCreate false on
        // later launches.
        prefsEditor.putBoolean("adsreminder", true);
        prefsEditor.commit();
        // applyConsent is false, so no new ad request is built; the ad view is hidden and the
        // thank-you toast shown.
        refreshAds(false, true);
      }
    }
  };

  /**
   * Loaded from the "adsreminder" preference in onCreate, so the inventory listener can skip
   * rewriting a flag that is already set.
   */
  private boolean adsReminderShown = false;

  IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      Log.d("GatmIab", "Query inventory finished.");
      
      // Have we been disposed of in the meantime? If so, quit.
      if (billingHelper == null) {
        refreshAds(true, false);
        return;
      }

      // Is it a failure?
      if (result.isFailure()) {
        Log.e("GatmIab", "Failed to query inventory: " + result);
        // On failure inventoryLoaded stays false, so the remove-ads item never appears and
        // onResume never refreshes ads, but one ad request is still loaded here.
        refreshAds(true, false);
        return;
      }

      Log.d("GatmIab", "Query inventory was successful.");
           
      inventoryLoaded = true;
      
      Purchase purchase = inventory.getPurchase("noads");
      // A purchase with state 1 does not count as owned; the next line also requires the developer
      // payload to match.
      noAds = (purchase != null && purchase.getPurchaseState() != 1);
      noAds = noAds && isPurchaseVerified(purchase);
      
      Log.d("GatmIab", "User is " + (noAds ? "NOADS" : "ADS"));
      
      if (noAds && !adsReminderShown) {
        // If user has already purchased, don't annoy them about buying anymore
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("adsreminder", true);
        prefsEditor.commit();
      }
      
      // applyConsent is true, so when noAds is false a fresh AdRequest is built and loaded.
      refreshAds(true, false);
      
      Log.d("GatmIab", "Initial inventory query finished; enabling main UI.");
    }
  };
  
  /**
   * Inflates the tab background layout without a parent and sets its label, giving the view used
   * as the tab indicator.
   */
  private static View createTabView(final Context context, final String text) {
    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    TextView tv = (TextView) view.findViewById(R.id.tabsText);
    tv.setText(text);
    return view;
  }
  
  /**
   * The label text doubles as the tab spec's tag, which is the tabId string passed to the
   * tab-change listener.
   */
  private void addTab(Intent i, String text) {
      View tabview = createTabView(tabHost.getContext(), text);
  
      tabHost.addTab(tabHost.newTabSpec(text)
              .setIndicator(tabview)
              .setContent(i));
  } 
  
  /**
   * Toggles the ad view from noAds; only applyConsent issues a new ad load and only thankAndReload
   * shows the toast. For example, onResume calls (false, false), which only sets visibility.
   */
  private void refreshAds(boolean applyConsent, boolean thankAndReload) {
    if (noAds) {
      if (thankAndReload) {
        Toast.makeText(MainActivity.this, R.string.msgThankYouForYourSupport, Toast.LENGTH_SHORT).show();
      }
      findViewById(R.id.adView).setVisibility(View.GONE);
    } else {
      findViewById(R.id.adView).setVisibility(View.VISIBLE);
      if(applyConsent) {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The listed test devices are registered with the request builder before it is built.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("6B37CCDA5E2702EB552045A997305EF3")
                .addTestDevice("487D2911B410CB84CD68331BA28C336A")
                .addTestDevice("474E3B6470D109F514BE8961FD55214D")
                .addTestDevice("2D36C1F2D32596EF670B5886DA367F27")
                .addTestDevice("9E8A38C6F3B31FF7F8641A3F23A91E0B")
                .addTestDevice("F4E14B9D088A9E99A835B5A9A87303DD")
                .addTestDevice("152C33A0364FCF7231335C3512CE93A6")
                .addTestDevice("9B9EDCF2164E1C80E386D6086E15C036")
                .build();
        mAdView.loadAd(adRequest);
      }
    }
  }
  
  /**
   * Base64 public key handed to the IabHelper constructor in onCreate.
   */
  public static String getLicenseKey() {
    return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqQL7mlQoPb4nsgRaxHTXjNGMLO1b0UMppwC" +
           "rmdE3aofr0JM0MtboRXxXQtCKXGcXGtP7XSQKFVDxp0vijAVaFzB0xM6hnWUAY3/zR9bIhfVqwJaGfaSISEoi7R" +
           "fMrAsEY1jKtYhoyrLpMdN98uWOXG/Nk98j6XexF0dsQ5WyyFh3aDAo64V9QwnQ6+McCV2LKRuvAEM5Snw9M30lrs" +
           "3x7njCsXhErLv4vLXhhPfTdgm7fQg3YGYikjdm8lnSnVL5kMv9AXFtxrNbe5c+hZQAwA3kFzpQlTmRa4oy91f41kBET" +
           "PFB4uF6bUd+ya8/l/Gbhq5mR6J1iV5H01KELhVKvwIDAQAB";
  }

  /**
   * A null purchase leaves payload null, and String.equals(null) is false, so a missing purchase
   * is never verified; otherwise only an exact match with getDeveloperPayload passes.
   */
  public static boolean isPurchaseVerified(Purchase p) {
    String payload = null;
    if (p != null) {
      payload = p.getDeveloperPayload();
    }
    return getDeveloperPayload().equals(payload);
  }

  /**
   * The same string is passed to launchPurchaseFlow, so purchases made here carry it back for
   * isPurchaseVerified to compare.
   */
  public static String getDeveloperPayload() {
    return "AsL5xiBfjtpGuP69i/q2T4CzOZlaoFuCXzo38e5c5rVXyMA/TnIDfzvM1iFk8LMxQg6Z2fLi8MUfczifRX1nkvW" +
           "pUQpfzOA5pW9pKBlwNsEOG4NZApBzbEVPSLpNnqt987tMl02/J86F/AIDtAQPSY/zZafORAG7DZ3FZMBT8pJ1HF" +
           "nin4gyw2TFOPxqRtY1yxNN9h3EcIe72wsObT795WvUe2tKMCC4SaSpz1";
  }
  
  /**
   * Invalidating makes the framework call onPrepareOptionsMenu again, rebuilding the menu for the
   * newly selected tab.
   */
  private void rebuildOptionsMenu() {
    ActivityCompat.invalidateOptionsMenu(MainActivity.this);
  }
  
  private void deleteDownloadableFile() {
    final File imageFile = new File(getExternalFilesDir(null) , "downloadable");
    if(imageFile.exists()) imageFile.delete();
  }
  
  /**
   * Caps the stored counter at 50, so 120 becomes 50 and 30 stays 30, keeping it below the 100
   * threshold for the ads dialog in onCreate.
   */
  private void resetRateReminderClicks() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int clicks = prefs.getInt("ratereminderclicks", 0);
    SharedPreferences.Editor prefsEditor = prefs.edit();
    clicks = clicks > 50 ? 50 : clicks;
    prefsEditor.putInt("ratereminderclicks", clicks);
    prefsEditor.commit();
  }
  
  /**
   * Does nothing until the inventory has loaded, matching the menu, which only offers the
   * remove-ads item by then.
   */
  public void launchPurchaseFlow() {
    if(inventoryLoaded) {
      try {
        billingHelper.launchPurchaseFlow(this, "noads", 10001, purchaseListener, getDeveloperPayload());
      } catch (IabHelper.IabException e) {
        Toast.makeText(this, "Error performing billing operation", Toast.LENGTH_SHORT).show();
        e.printStackTrace();
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Pass on the activity result to the helper for handling
    Log.d("GatmIab", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // After onDestroy the helper is gone and results are dropped without reaching the default
    // handling.
    if (billingHelper == null) return;

    // Results the helper does not claim fall through to the default activity handling.
    if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
      // not handled, so handle it ourselves
      super.onActivityResult(requestCode, resultCode, data);
    }
    else {
      Log.d("GatmIab", "onActivityResult handled by IABUtil.");
    }
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

    // pickMode is reset to 1 for other launches because the static value otherwise survives from a
    // previous pick launch in the same process.
    if(Intent.ACTION_PICK.equals(this.getIntent().getAction()) || 
        Intent.ACTION_GET_CONTENT.equals(this.getIntent().getAction())) {
      pickMode = 2;
    } else {
      pickMode = 1;
    }
       
    // Load global preferences 
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults match the static field initializers, so a fresh install behaves like the initial
    // values.
    browseStartMode = prefs.getInt("browse", 3);
    createStartMode = prefs.getInt("create", 1);
    customStartMode = prefs.getInt("custom", 1);
    viewMode        = prefs.getInt("viewmode", 20);
    startTab        = prefs.getInt("starttab", 1);
    
    // Rate reminder
    int clicks          = prefs.getInt("ratereminderclicks", 0);
    boolean reminded    = prefs.getBoolean("ratereminder", false);
    adsReminderShown    = prefs.getBoolean("adsreminder", false);
    
    // Upgrade 5
    if(!prefs.getBoolean("upgrade5", false)) {
      // Delete downloadable
      deleteDownloadableFile();
      // Prevent this from running on startup again
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("upgrade5", true);
      prefsEditor.commit();
    }
    
    // Upgrade 14
    if(!prefs.getBoolean("upgrade14", false)) {
      resetRateReminderClicks();
      // Prevent this from running on startup again
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putBoolean("upgrade14", true);
      prefsEditor.commit();
    }
    
    String base64EncodedPublicKey = getLicenseKey();

    // Create the helper, passing it our context and the public key to verify signatures with
    billingHelper = new IabHelper(this, base64EncodedPublicKey);
    
    // Setup completes asynchronously, so the tabs below are built without waiting for billing.
    billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      @Override
      public void onIabSetupFinished(IabResult result) {
        // Setup failed: show ads without querying the inventory
        if(!result.isSuccess()) {
          Log.d("GatmIab", "Problem setting up In-app Billing: " + result);
          refreshAds(true, false);
          return;
        }

        try {
          // If this throws, the exception is logged and refreshAds is not called on this path.
          billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabException e) {
          Log.d("GatmIab", "Problem async querying In-app Billing");
          e.printStackTrace();
        }
      }
    });  

    // Add tabs
    Resources r = getResources();
    this.tabHost = getTabHost();  
    tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    
    // Tab order fixes the indices: browse 0, create 1, custom 2, which startTab and
    // onPrepareOptionsMenu depend on.
    Intent i = new Intent().setClass(this, ListActivity.class);
		i.putExtra("START", "browse");
    addTab(i, r.getString(R.string.browseTab));

		i = new Intent().setClass(this, ListActivity.class);
		i.putExtra("START", "create");
    addTab(i, r.getString(R.string.createTab));

		i = new Intent().setClass(this, ListActivity.class);
		i.putExtra("START", "custom");
    addTab(i, r.getString(R.string.customTab));
    
    // The change listener is registered after the initial selection, so selecting the start tab
    // does not invalidate the menu.
    tabHost.setCurrentTab(startTab);
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        rebuildOptionsMenu();
      }
    });
    
    // Example: 60 clicks and not yet reminded shows the rate dialog; 120 clicks, already reminded
    // and no ads reminder shows the ads dialog; 80 clicks and reminded shows nothing. Pick
    // launches never show either.
    if(clicks >= 50) {
      if(!reminded && 2 != pickMode) {
        new RateReminderDialog(MainActivity.this).show();
      }
      else if(clicks >= 100 && reminded && !adsReminderShown && 2 != pickMode) {
        new AdsReminderDialog(MainActivity.this).show();
      }
    }
    
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (billingHelper != null) try {
      billingHelper.dispose();
    } catch (IabHelper.IabException e) {
      e.printStackTrace();
    }
    // Cleared even if dispose threw, so pending billing callbacks always see the disposed state.
    billingHelper = null;
  }
 
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // All three tabs host ListActivity, so the current tab's activity is cast to it and receives
    // the forwarded menu actions.
    ListActivity current = ((ListActivity)getCurrentActivity());
    
    switch(item.getItemId()) {
        // Sort on popularity
        case R.id.menuSortPopularity :
          current.setSortOrder(2);
          return true;
        // Sort on newest
        case R.id.menuSortNewest :
          current.setSortOrder(3);
          return true;
        // Sort on alphabet
        case R.id.menuSortAlphabetically :
          current.setSortOrder(1);
          return true;
        case 10 :
          current.cycleSortOrder();
          return true;
        // Mark all as viewed
        case 11 :
          current.markAllViewed();
          return true;
        // About
        case 12 :
          current.openAbout();
          return true;
        // Toggle view mode (list/grid)
        case 13 :
          current.toggleViewMode();
          return true;
        // Download all
        case 14 : 
          current.downloadAll();
          return true;
        // Upgrade to get rid of ads
        case 15 :
          launchPurchaseFlow();
          return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and rebuilt from scratch each time, so items never accumulate across tab
    // changes.
    menu.clear();
    int tabId = tabHost.getCurrentTab();
    
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    ListActivity la = (ListActivity)getCurrentActivity();
    
    // The label and icon name the mode the user would switch to: in grid mode (21) the item offers
    // list.
    int viewlabel = viewMode == 21 ? 
        R.string.viewList : R.string.viewGrid;
    
    int viewicon = viewMode == 21 ? 
        R.drawable.ab_list : R.drawable.ab_grid;
    
    switch(tabId) {
      case 0 : {
        prefs.getInt("browse", 3);
        break;
      }
      case 2 : {
        prefs.getInt("custom", 1);
        break;
      }
      case 1 : {
        prefs.getInt("create", 1);
        break;
      }
    }
    
    // The custom tab (2) gets no inflated menu and no download item; browse uses its own menu
    // resource.
    if(2 != tabId) {
      MenuInflater inflater = getMenuInflater();
      if(tabId != 0)
        inflater.inflate(R.menu.mainmenu, menu);
      else if(tabId == 0)
        inflater.inflate(R.menu.mainmenu_browse, menu);
      
      // The download-all item is added only when the current list reports a positive count.
      int i = la.downloadMissing(true);
      if(i > 0) {
        menu.add(Menu.NONE, 14, Menu.NONE, R.string.downloadAll)
        .setIcon(R.drawable.ab_download);
      }
      
    }
    
    // Mark-as-read appears only on the browse tab and only while some captions remain unseen.
    if(tabId == 0 && !la.allCaptionsSeen()) {
      menu.add(Menu.NONE, 11, Menu.NONE, R.string.markAsRead)
      .setIcon(R.drawable.ab_read);
    }
    menu.add(Menu.NONE, 13, Menu.NONE, viewlabel)
    .setIcon(viewicon);
    menu.add(Menu.NONE, 12, Menu.NONE, R.string.about)
    .setIcon(R.drawable.ab_about);
    
    // Remove-ads is offered only once ownership is known and the user has not bought it.
    if(!noAds && inventoryLoaded)
      menu.add(Menu.NONE, 15, Menu.NONE, R.string.removeAds)
        .setIcon(R.drawable.ab_remove);
    
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs only after the inventory has loaded; with applyConsent false it just updates the ad
    // view's visibility from noAds without loading a new ad.
    if(inventoryLoaded) refreshAds(false, false);
  }
  
}
