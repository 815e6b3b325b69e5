/*
 * Base activity for the recordings screen: onCreate lays out a two-page ViewPager with a sliding
 * tab strip and wires a navigation drawer toggle chosen by API level. It then calls the subclass
 * hooks, shows a few startup check dialogs and starts ads. On every onResume the drawer list is
 * rebuilt from theme attributes, stored drawer contacts, preferences and the linked cloud account.
 * Options-menu items open the search screen, passing the current page, or the settings screen.
 * Subclasses supply setProversionFlag, called right after the layout loads, and afterOnCreate,
 * called once the drawer toggle is installed.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solsalia.callrecordercore.ads.AdsManager;
import com.solsalia.callrecordercore.cloud.CloudLoader;
import com.solsalia.callrecordercore.cloud.CloudUploader;
import com.solsalia.callrecordercore.navdrawer.NavDrawerAdapter;
import com.solsalia.callrecordercore.navdrawer.NavDrawerItem;
import com.solsalia.callrecorderpro.R;
import com.astuetz.PagerSlidingTabStrip;
import com.drawer.arrow.DrawerArrow;
import com.drawer.arrow.DrawerArrowToggle;

import java.util.ArrayList;

public abstract class TabbedActivity extends SherlockFragmentActivity {

    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private PagerSlidingTabStrip tabs;
    Context ctx;
    ActionBar mActionBar;
    private SharedPreferences sharedPrefs;
    boolean MsgEnableService = false;
    private Resources appRes = null;
    private String currentTab;

    /**
     * Static reference assigned to this in every onCreate, so it points at the most recently
     * created instance.
     */
    public static TabbedActivity tabbedActivityPtr;
    private AdsManager adsManager = null;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;

    /**
     * Only one of these two toggles is created, depending on API level, and the other stays null;
     * that is why onPostCreate and onConfigurationChanged test the SDK version before touching
     * mDrawerToggle.
     */
    private DrawerArrowToggle mDrawerToggle;
    private ActionBarDrawerToggle mDrawerToggleOld;

    // nav drawer contacts
    private String[] drawerContactsPhoneNumber;
    // nav drawer icons
    private int[] drawerIcons;

    private DrawerArrow drawerArrow;

    // nav drawer items
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerAdapter adapter;

    private final int DRAWER_DELAY = 250;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.support.v4.a.a.loadTheme(this);
        super.onCreate(savedInstanceState);

        ctx = getBaseContext();
        appRes = getResources();
        CallRecorderSettings.init();

        tabbedActivityPtr = this;

        AppInitializer.init(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setLogo(new ColorDrawable(getResources().getColor(android.R.color.transparent)));


        // load calls setContentView, so it must run before any findViewById below; the drawer
        // layout and list come from that same layout.
        load();

        setProversionFlag();




        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_drawer);

        // API 11 and above get the animated arrow toggle; older versions get the legacy toggle
        // with a menu icon as the action bar logo.
        if (Build.VERSION.SDK_INT >= 11) {
            drawerArrow = new DrawerArrowPrimary(this, this);
            drawerArrow.setColor(R.color.drawerListBackgroundColor);

            drawerArrow = new DrawerArrowSecondary(this, this);
            drawerArrow.setColor(R.color.drawerListBackgroundColor);

            mDrawerToggle = new DrawerToggleHoneycomb(this, this, mDrawerLayout, drawerArrow, R.string.recordings, R.string.recordings);
            mDrawerLayout.setDrawerListener( mDrawerToggle);

        }
        else {
            getSupportActionBar().setLogo(R.drawable.ic_menu_white_24_48dp);
            mDrawerToggleOld = new DrawerToggleLegacy(this, this, mDrawerLayout, R.drawable.ic_menu_white_24_48dp, R.string.recordings, R.string.recordings);
            mDrawerLayout.setDrawerListener(mDrawerToggleOld);
        }

        // Subclass hook runs after the drawer listener is set but before the startup checks, the
        // notifier init and ads setup.
        afterOnCreate();

        // Verify the package name
        if (!this.getPackageName().equals(CallRecorderSettings.getExpectedPackageName(ctx))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("WRONG PACKAGE NAME !!!!! Please check the manifest");
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Verify the debug check is enabled in non-debuggable builds
        boolean isDeabuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        // The dialog appears only for a non-debuggable build whose settings report the debug check
        // disabled; for example, a build with FLAG_DEBUGGABLE set gives a nonzero mask, so
        // isDeabuggable is true and the check is skipped.
        if (!isDeabuggable && !CallRecorderSettings.isDebugCheckEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
            AlertDialog alert = builder.create();
            alert.show();
        }

        RecorderNotifier.getInstance(ctx).init();

        // add alert dialog for enable service
        if (CallRecorderSettings.isRecordingEnabled(ctx) == false) {
            // createMsgEnableService applies its own guards, so reaching here does not by itself
            // guarantee a dialog.
            createMsgEnableService();
        }

        // Must be assigned here: onPause, onResume and onDestroy use adsManager without a null
        // check. It reuses the preferences loaded in load().
        adsManager = new AdsManager(this,sharedPrefs,(ViewGroup) findViewById(R.id.ics_linear_layout));
        adsManager.init();
    }



    public abstract void setProversionFlag();

    public abstract void afterOnCreate();

    @Override
    protected void onPause () {
        adsManager.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adsManager.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; the menu is filled in onPrepareOptionsMenu, which
        // clears and re-inflates it every time it is prepared.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (Build.VERSION.SDK_INT >= 11) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        if (Build.VERSION.SDK_INT >= 11) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        //clear any existing overflow menu items
        menu.clear();
        //use the menu xml file in the layout folder
        getSupportMenuInflater().inflate(R.menu.inbox_menu, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // create intent for the search screen
        Intent intent = new Intent(this, SearchCallsActivity.class);
        // Page 0 is the inbox page; any other page counts as saved. The extra is set before the
        // switch, so it only matters for the search and edit items.
        if (mPager.getCurrentItem() == 0) {
            intent.putExtra("SearchCalledFrom", "inbox");
        }
        else {
            intent.putExtra("SearchCalledFrom","saved");
        }

        // close drawer if opened
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        // Search and edit share the prepared intent and differ only in the Option extra; settings
        // starts its own intent without those extras, and home just opens the drawer.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(!mDrawerLayout.isDrawerOpen(mDrawerList)) mDrawerLayout.openDrawer(mDrawerList);
                break;
            case R.id.search_search:
                intent.putExtra("Option","search");
                intent.putExtra("option_called_from","main");
                startActivity(intent);
                break;
            case R.id.search_edit:
                intent.putExtra("Option","edit");
                intent.putExtra("option_called_from","main");
                startActivity(intent);
                break;
            case R.id.search_settings:
                Intent preferencesActivity = new Intent(this, RecordingPreferencesActivity.class);
                startActivity(preferencesActivity);
                break;
            default:
                break;
        }

        // Delegates to super for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the content view, reads the default preferences later used by ads and the drawer,
     * creates the pager adapter, then selects the starting tab and attaches the page listener and
     * tab strip.
     */
    public void load() {
        setContentView(R.layout.ics_tabs);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mActionBar = getSupportActionBar();

        mAdapter = new RecordingsPagerAdapter(getSupportFragmentManager(), ctx);
        // The title is wrapped in an HTML font tag so it shows in white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.recordings) + "</font>"));

        mPager = (ViewPager) findViewById(R.id.pager1);
        mPager.setAdapter(mAdapter);

        // Runs after setAdapter because setCurrentItem needs the adapter's pages to exist.
        selectTabFromIntent();

        PageChangeListener pageChangeListener = new PageChangeListener(this);
        mPager.setOnPageChangeListener(pageChangeListener);

        tabs.setShouldExpand(true);
        // The tab strip reads its tabs from the pager's adapter, so it is attached last.
        tabs.setViewPager(mPager);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this new intent, so selectTabFromIntent reads its
        // extras instead of the launching intent's.
        setIntent(intent);
        selectTabFromIntent();
        super.onNewIntent(intent);
    }

    /**
     * "saved" selects page 1 and "inbox" selects page 0; a missing or other value, or a null
     * pager, leaves the current page unchanged.
     */
    private void selectTabFromIntent() {
        currentTab = getIntent().getStringExtra("tab");
        if ((currentTab != null) && (mPager != null)) {
            if (currentTab.equals("saved")) {
                mPager.setCurrentItem(1);
            } else if (currentTab.equals("inbox")) {
                mPager.setCurrentItem(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        RecorderNotifier.getInstance(this).update();
        adsManager.resume();
        AbstractRecordingListActivity.comeBackFromDetailsActivityFlag = false;

        // nav drawer items
        navDrawerItems = new ArrayList<NavDrawerItem>();


        // The array order fixes the indices 0 to 6 that are passed to appIcons.getResourceId
        // below; reordering it would mismatch icons and items. A theme without an attribute yields
        // resource id 0.
        drawerIcons  = new int[]{ R.attr.drawerCloudIcon, R.attr.drawerVoiceRecorderIcon,
                                    R.attr.drawerContactIconFirst, R.attr.drawerContactIconSecond,
                                    R.attr.drawerSettingsIcon, R.attr.drawerShareAppIcon,
                                    R.attr.drawerUpdateToProIcon
                                };


        // An entry equal to "EMPTY" marks an unused contact slot; only the first two slots are
        // checked below.
        drawerContactsPhoneNumber = CallRecorderSettings.getDrawerContacts(ctx);
        TypedArray appIcons = getTheme().obtainStyledAttributes(drawerIcons);


        // Cloud drawer item, titled after the linked cloud account type
        CloudUploader cloudUploader = new CloudLoader(ctx).getCloudUploader();
        String cloudTitle;
        // A linked uploader of type 0 or type 1 titles the item after that account; a null or
        // unlinked uploader gets the generic cloud account title. For example, type 1 but not
        // linked falls to the last branch.
        if (cloudUploader != null && cloudUploader.getType() == 0 && cloudUploader.isLinked()) {
            cloudTitle = ctx.getResources().getString(R.string.dropbox);
        } else if (cloudUploader != null && cloudUploader.getType() == 1 && cloudUploader.isLinked()) {
            cloudTitle = ctx.getResources().getString(R.string.gdrive);
        } else {
            cloudTitle = ctx.getResources().getString(R.string.cloud_account);
        }
        navDrawerItems.add(new NavDrawerItem(drawerIcons[0],
                                                appIcons.getResourceId(0, 0),
                                                cloudTitle,
                                                false, false));

        // Voice Recorder drawer item
        navDrawerItems.add(new NavDrawerItem(drawerIcons[1],
                                                appIcons.getResourceId(1, 0),
                                                appRes.getString(R.string.voice_recorder),
                                                false,
                                                true ));


        // Contacts drawer item
        if (!drawerContactsPhoneNumber[0].equals("EMPTY")) {
            // The "drawer_statistics" preference defaults to true; when on, a header is added,
            // then one contact item, plus a second if slot 1 is filled. Contact items get empty
            // titles because the adapter receives the phone numbers separately.
            if (sharedPrefs.getBoolean("drawer_statistics", true)) {
                navDrawerItems.add(new NavDrawerItem(appRes.getString(R.string.recently_used_contacts), false, false));
                navDrawerItems.add(new NavDrawerItem(drawerIcons[2], appIcons.getResourceId(2, 0), ""));
                if (!drawerContactsPhoneNumber[1].equals("EMPTY")) {
                    navDrawerItems.add(new NavDrawerItem(drawerIcons[3], appIcons.getResourceId(3, 0), ""));
                }
            }
        }

        // Settings drawer item
        navDrawerItems.add(new NavDrawerItem(drawerIcons[4],
                                            appIcons.getResourceId(4, 0),
                                            appRes.getString(R.string.settings),
                                            true, false ));
        // Share this app drawer item
        navDrawerItems.add(new NavDrawerItem(drawerIcons[5],
                                            appIcons.getResourceId(5, 0),
                                            appRes.getString(R.string.share_this_app),
                                            false, false ));
        // Update to PRO drawer item
        if (!CallRecorderSettings.isProVersion) {
            // The upgrade item is added only when the pro flag is false.
            navDrawerItems.add(new NavDrawerItem(drawerIcons[6],
                                                appIcons.getResourceId(6, 0),
                                                appRes.getString(R.string.go_pro),
                                                false, false ));
        }


        //Set the view for navigation drawer
        adapter = new NavDrawerAdapter(this, navDrawerItems, drawerContactsPhoneNumber );

        // A new adapter and click listener replace the previous ones on each resume, so the list
        // reflects settings changed elsewhere.
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener(this, (byte) 0));

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);




        AppStartup.start();

        // Widgets are refreshed only while the notifier is enabled.
        if (RecorderNotifier.enabled) {
            WidgetUpdater.getInstance().update(this);
        }
    }

    /**
     * The MsgEnableService flag limits the dialog to one showing per activity instance, and
     * nothing is shown when the settings report the message dismissed. setCancelable(false) means
     * the user must press enable or cancel.
     */
    private void createMsgEnableService() {

        if ((MsgEnableService == false) && (CallRecorderSettings.isEnableMessageDismissed(ctx) == false)) {

            MsgEnableService = true;
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(String.format(
                    "%s",
                    appRes.getString(R.string.call_recording_is_not_enabled)))
                    .setCancelable(false)
                    .setPositiveButton(appRes.getString(R.string.enable),
                            new EnablePositiveListener(this))
                    .setNegativeButton(appRes.getString(R.string.cancel),
                            new EnableNegativeListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
