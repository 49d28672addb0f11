package in.wellenix.sellqwik.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.TiltImageLoader;
import dev.dworks.libs.astickyheader.loader.Utils;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Preferences;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import velosmobile.utils.SectionableAdapter;

/**
 * Acts as the LoaderCallbacks for three cursor loaders, keyed by TOP_PRODUCTS, TOP_CATEGORIES and
 * BOTTOM, and as the DialogClickListener whose okClicked ends the activity after an error dialog
 * is confirmed.
 */
@SuppressLint("NewApi")
public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, DialogClickListener {

	String TAG = HomeActivity.class.getName();
    /**
     * Maps a section title to the items shown under it. Sub-category sections are added by init or
     * initBottom, and product sections by the BOTTOM delivery, which keeps the first list stored
     * for a name, so two Home children with the same name give one section. The map is static, so
     * it is shared by every instance of this activity, and each run of init or initBottom replaces
     * it with a new HashMap.
     */
    static Map<String, ArrayList<ProductItem>> parentCategories;
    /**
     * sectionItems[row] holds the items shown under header sectionHeaders[row]. Both arrays are replaced
     * together whenever the bookcase is rebuilt.
     */
    private ProductItem[][] sectionItems;
    String[] sectionHeaders;
    BookcaseAdapter adapter;
    /**
     * Session id handed over in the launching Intent extra "session". onCreate checks it only when
     * no products are cached: null starts RetrieveLoginTask, and any other value goes straight to
     * loadData1.
     */
    String sessionId;
    /**
     * Set only by setupJazziness. RemindTask and MyAdapter test it for null to choose between this
     * pager and the ViewPager held by mContainer.
     */
    private JazzyViewPager mJazzy;
    MyAdapter topAdapter;
    MyCategoryBannerAdapter topBannerCatAdapter;
    /**
     * Set only by setupViewPager; RemindTask moves its ViewPager when mJazzy is null.
     */
    PagerContainer mContainer;
    /**
     * Looked up by both setup methods, but connected to a pager only in setupJazziness.
     */
    PageIndicator mIndicator;
    ListView list;
    GridView grid;
    String versionName;
    /**
     * True from the moment an error dialog is built until it is confirmed or, for
     * MyAlertDialogFragment, cancelled. It is static, so the value is shared across instances, and
     * onStop finishes the activity while it is true.
     */
    public static boolean isDialogDisplayed = false;

    /**
     * Backing list for whichever top adapter is active: ProductItem rows for MyAdapter,
     * CategoryItem rows for MyCategoryBannerAdapter. Each adapter casts every element to its own
     * type, so the list may only hold the kind that matches the adapter set on the pager.
     */
    ArrayList topData = new ArrayList();
    /**
     * Ids and names of Home's child categories at matching indexes. Once init or initBottom has
     * run they no longer hold the "New Products" and "Banner Categories" children.
     */
    private ArrayList<String> catIds = new ArrayList<String>();
    private ArrayList<String> catNames = new ArrayList<String>();
    /**
     * Working copies of catIds and catNames. They end up holding only the Home children that have
     * no child categories, that is the product sections still to be read; the BOTTOM loader
     * queries index 0, and onLoadFinished drops that entry once its products are stored.
     */
    private ArrayList<String> dummyCatIds = new ArrayList<String>();
    private ArrayList<String> dummyCatNames = new ArrayList<String>();

    /**
     * Home children that do have child categories, with their names at matching indexes. Each
     * becomes a section listing those child categories rather than products.
     */
    private ArrayList<String> subCatIds = new ArrayList<String>();
    private ArrayList<String> subCatNames = new ArrayList<String>();
    String[] params = null;

    SearchView searchView;
    String categoryIDForHome;
    ProgressDialog progressDialog;
    /**
     * Loader ids, used both in initLoader calls and as the switch cases in onCreateLoader and
     * onLoadFinished.
     */
    private final int TOP_PRODUCTS = 1;
    private final int TOP_CATEGORIES = 2;
    private final int BOTTOM = 3;
    int count = -1, favcount = -1, notifycount = -1;
    /**
     * Last container passed to either adapter's instantiateItem.
     */
    ViewGroup topContainer;
    /**
     * Index of the next page the timer shows. RemindTask is the only code that advances it or
     * wraps it back to 0.
     */
    int page = 0;
    Timer timer;
    /**
     * Each switcher is set to child 1 once its half has data to show: in onCreate for cached data,
     * and otherwise after the network tasks or on the direct initTop and initBottom paths.
     */
    ViewSwitcher topSwitcher, bottomSwitcher;
    /**
     * Category id of the Home child named "New Products". When present, its products fill the top
     * slider and take priority over bannerCatId.
     */
    String newProductId;
    /**
     * Category id of the Home child named "Banner Categories", whose own child categories fill the
     * top slider when no New Products id is present. RetrieveTopTask clears it so that initTop
     * takes the product branch.
     */
    String bannerCatId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tour check runs before any layout is set, so TourActivity starts on top while this
        // activity goes on loading underneath.
        if (Constant.DISPLAY_TOUR_ACTIVITY)
            checkShowTutorial();
        // HOME_ITEM_CONTAINER picks the layout here and, later, whether R.id.sectionedGrid_list is
        // cast to ListView or GridView, so both uses depend on the same value staying fixed.
        if (Constant.HOME_ITEM_CONTAINER == 0) {
        	Log.d(TAG, "onCreate HomeActivity activity_main ");
            setContentView(R.layout.activity_main);
        } else {
        	Log.d(TAG, "onCreate HomeActivity activity_main_viewpager_with_grid ");
            setContentView(R.layout.activity_main_viewpager_with_grid);
        }

        sessionId = getIntent().getStringExtra("session");

        // The first row named "Home" in position order gives the root category. Without such a row
        // the screen only shows a toast, and none of the fields set below, including inserted and
        // the switchers, are initialised.
        Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_NAME + "=?", new String[]{"Home"}, CategoryItem.KEY_POSTION + " ASC");
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            categoryIDForHome = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
            Log.d(TAG, "onCreate HomeActivity categoryIDForHome " + categoryIDForHome);
            c.close();
            // The switchers are looked up only on this path and stay null when no Home row exists.
            topSwitcher = (ViewSwitcher) findViewById(R.id.switcher1);
            bottomSwitcher = (ViewSwitcher) findViewById(R.id.switcher2);
            // Any cached product at all counts as a warm cache: both halves are then built from
            // the database by init with no network call.
            c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null, null, null, Constant.getProductSortingOrder());
            Log.d(TAG, "onCreate HomeActivity cursor product " + c);
            Log.d(TAG, "onCreate HomeActivity cursor product count" + c.getCount());
            // Must exist before any loader delivers, because onLoadFinished checks it to skip ids
            // already placed in topData.
            inserted = new ArrayList<String>();
            if (c != null && c.getCount() > 0) {
            	Log.d(TAG, "onCreate HomeActivity init ");
                init();
                Log.d(TAG, "onCreate HomeActivity setDisplayedChild ");
                topSwitcher.setDisplayedChild(1);
                bottomSwitcher.setDisplayedChild(1);
            } else {
                // Cold cache. Without a session the login task runs with the tag "oncreate", and
                // its onPostExecute then calls loadData1; with a session loadData1 is called
                // directly, and offline the no_internet dialog shows instead.
                if (sessionId == null) {
                    if (Wellenix.getInstance().isConnectingToInternet()) {
                        RetrieveLoginTask task = new RetrieveLoginTask();
                        task.execute("oncreate");
                    } else {
                        showError(R.string.no_internet);
                    }
                } else {
                    loadData1();
                }
            }
        } else {
            Toast.makeText(HomeActivity.this, "No data available", Toast.LENGTH_LONG).show();
        }
    }

    
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onCreate onstart HomeActivity onCreate sessionId " + sessionId);
        // Each start opens an analytics session that onStop closes with onEndSession, and logs one
        // launch event.
        FlurryAgent.onStartSession(this, Constant.FLURRY_ACCOUNT);
        FlurryAgent.logEvent("Home screen launched ");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	    Log.d(TAG, "Home onConfigurationChanged ");
	    // Each pager adapter that has been built is asked to refresh before the change is passed
	    // on to the superclass.
	    if(topBannerCatAdapter != null)
	    {
	    	Log.d(TAG, "Top banner not null " + topBannerCatAdapter);
	        topBannerCatAdapter.notifyDataSetChanged();
	    }
	    if(topAdapter != null)
	    {
	    	Log.d(TAG, "Top banner topadapter " + topAdapter);
	        topAdapter.notifyDataSetChanged();
	    }
	    Log.d(TAG, "Top banner onConfigurationChanged " + newConfig);
	    super.onConfigurationChanged(newConfig);
	}
    
    @Override
    protected void onStop() {
        super.onStop();
        // An error dialog still open when the activity leaves the screen is treated as confirmed,
        // which finishes the activity.
        if (isDialogDisplayed) {
            okClicked();
        }
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the stored favourite user, the same reset that clearCustomer performs, here
        // without a toast.
        Wellenix.getInstance().getPrefs().setFavUserDTONull();
        // The slider's timer would otherwise keep running and hold this activity.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the badge counts each time the screen returns. supportInvalidateOptionsMenu
        // asks for the menu to be rebuilt, and onCreateOptionsMenu reads the static Wellenix
        // counts that the queries below store.
        Wellenix.getInstance().updateCounts();
        supportInvalidateOptionsMenu();
        Cursor c;
        // With quick cart enabled the cart badge counts selected order rows; otherwise it counts
        // every order row.
        if (Constant.ENABLE_ORDER_QUICK_CART)
            c = getContentResolver().query(Constant.ORDER_SELECTED_URI, null, null, null, null);
        else
            c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null, null, null, null);
        // An empty or null result stores -1, not 0. onCreateOptionsMenu shows a badge only for
        // counts other than -1, and the cart item opens its screen only for counts above 0.
        if (c != null && c.getCount() > 0) {
            Wellenix.count = c.getCount();
        } else {
            Wellenix.count = -1;
        }
        if (c != null)
            c.close();
        // Favourites are the rows of the favourite-product table whose category column holds the
        // value CategoryItem.KEY_FAV.
        Cursor cc = getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI,
                new String[]{ProductItem.KEY_USER},
                ProductItem.KEY_CATID + "=?",
                new String[]{CategoryItem.KEY_FAV}, null);
        if (cc != null && cc.getCount() > 0) {
            Wellenix.favcount = cc.getCount();
        } else {
            Wellenix.favcount = -1;
        }
        if (cc != null)
            cc.close();
        // Unread notifications are those whose read flag is stored as 0; their number becomes the
        // notification badge.
        Cursor crows = getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI,
                new String[]{NotificationItem.KEY_TYPE_MSG},
                NotificationItem.KEY_ISREAD_NOTIFY + "=?",
                new String[]{String.valueOf(0)}, null);
        Log.d(TAG, " Notification crows count " + crows.getColumnCount());
        if (crows != null && crows.getCount() > 0) {
            Wellenix.notifycount = crows.getCount();
        } else {
            Wellenix.notifycount = -1;
        }
        if (crows != null)
            crows.close();
    }

    public void init() {
        // The whole build runs inside one try. Any exception is only logged, so the screen may be
        // left with just the parts built before it.
        try {
            // Home's direct children in position order. catIds and catNames are not cleared first,
            // so rows are appended to whatever the lists already held.
            Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID}, CategoryItem.KEY_PARENTID + "=?", new String[]{categoryIDForHome}, CategoryItem.KEY_POSTION + " ASC");
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    catIds.add(c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID)));
                    catNames.add(c.getString(c.getColumnIndex(CategoryItem.KEY_NAME)));
                }
                // Works on copies so that an index found in dummyCatNames can be used to pull the
                // matching entry from the dummy lists. "New Products" and "Banner Categories" are
                // children of Home that feed the top slider, so they are taken out of the bottom
                // sections.
                dummyCatIds = new ArrayList<String>(catIds);
                dummyCatNames = new ArrayList<String>(catNames);
                // The name test here is exact and case sensitive, while loadData1 matches the same
                // names ignoring case.
                int index = catNames.indexOf(new String("New Products"));
                if (index != -1) {
                    newProductId = dummyCatIds.get(index);
                    dummyCatIds.remove(index);
                    dummyCatNames.remove(index);
                }
                // Looked up in the dummy list because removing New Products has already shifted
                // indexes there, while catNames still has the old positions. Example: with [Shoes,
                // New Products, Banner Categories], Banner Categories is at 2 in catNames but at 1
                // in the dummy list.
                index = dummyCatNames.indexOf(new String("Banner Categories"));
                if (index != -1) {
                    bannerCatId = dummyCatIds.get(index);
                    dummyCatIds.remove(index);
                    dummyCatNames.remove(index);
                }

                // From here catIds and catNames exclude the two slider categories; the dummy lists
                // are pruned further by the loop below.
                catIds = new ArrayList<String>(dummyCatIds);
                catNames = new ArrayList<String>(dummyCatNames);

                // Each remaining child with at least one child category moves to the subCat lists
                // and is removed from the dummy lists by value. Example: children A, B and C where
                // only B has children leave subCatIds = [B] and dummyCatIds = [A, C].
                for (int i = 0; i < catIds.size(); i++) {
                    Cursor c1 = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
                            new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID},
                            CategoryItem.KEY_PARENTID + "=?",
                            new String[]{catIds.get(i)}, CategoryItem.KEY_POSTION + " ASC");
                    if (c1 != null && c1.getCount() > 0) {
                        subCatIds.add(catIds.get(i));
                        subCatNames.add(catNames.get(i));
                        dummyCatIds.remove(new String(catIds.get(i)));
                        dummyCatNames.remove(new String(catNames.get(i)));
                    }
                    if (c1 != null)
                        c1.close();
                }
            }
            Log.d(TAG, "Top banner newProductId " + newProductId);
            Log.d(TAG, "Top banner bannerCatId " + bannerCatId);
            // New Products wins over banners. In init its slider is always a JazzyViewPager with
            // the Accordion effect, while the banner slider follows JEZZYVIEW_CONTAINER, which
            // MyCategoryBannerAdapter reads again when it registers and removes pages.
            if (newProductId != null && newProductId.length() > 0) {
                topAdapter = new MyAdapter();
                setupJazziness(JazzyViewPager.TransitionEffect.Accordion, topAdapter);
            } else if (bannerCatId != null && bannerCatId.length() > 0) {
                topBannerCatAdapter = new MyCategoryBannerAdapter();
                if (Constant.JEZZYVIEW_CONTAINER == 0)
                    setupJazziness(JazzyViewPager.TransitionEffect.Accordion, topBannerCatAdapter);
                else
                    setupViewPager(topBannerCatAdapter);
            }
            // A fresh map is built on each call. Each sub-category section holds its child
            // categories as ProductItems with isSubCat set, the child category id in productId and
            // the parent id in catId, which is how BookcaseAdapter.onClick tells categories from
            // products.
            parentCategories = new HashMap<String, ArrayList<ProductItem>>();
            for (int i = 0; i < subCatIds.size(); i++) {
                Cursor c1 = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null,
                        CategoryItem.KEY_PARENTID + "=?", new String[]{subCatIds.get(i)}, CategoryItem.KEY_POSTION + " ASC");
                ArrayList catItems = new ArrayList();
                if (c1 != null) {
                    while (c1.moveToNext()) {
                        ProductItem item = new ProductItem();
                        item.isSubCat = true;
                        item.productId = c1.getString(c1.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                        item.name = c1.getString(c1.getColumnIndex(CategoryItem.KEY_NAME));
                        item.catId = c1.getString(c1.getColumnIndex(CategoryItem.KEY_PARENTID));
                        item.imageId = c1.getString(c1.getColumnIndex(CategoryItem.KEY_IMAGE));
                        catItems.add(item);
                    }
                    c1.close();
                }
                parentCategories.put(subCatNames.get(i), catItems);
            }

            // The top loader starts only after its adapter exists, since onLoadFinished notifies
            // that adapter without a null check.
            if (newProductId != null && newProductId.length() > 0) {
                getSupportLoaderManager().initLoader(TOP_PRODUCTS, null, this);
            } else if (bannerCatId != null && bannerCatId.length() > 0) {
                getSupportLoaderManager().initLoader(TOP_CATEGORIES, null, this);
            }
            // When product sections remain, the BOTTOM delivery builds the list, including the
            // sub-category sections already placed in parentCategories. With none left, the list
            // is built here from those sub-category sections alone.
            if (dummyCatIds.size() > 0) {
                getSupportLoaderManager().initLoader(BOTTOM, null, this);
            } else {
                Map<String, ArrayList<ProductItem>> tree =
                        new TreeMap<String, ArrayList<ProductItem>>(
                                parentCategories);
                sectionHeaders = new String[tree.size()];
                sectionItems = new ProductItem[tree.size()][];
                Set<String> keys = tree.keySet();
                int itr = 0;
                for (String key : keys) {
                    sectionHeaders[itr] = key;
                    itr++;
                }
                for (int row = 0; row < tree.size(); row++) {
                    ArrayList<ProductItem> itms = tree.get(sectionHeaders[row]);
                    // Each row is cut to at most NUM_OF_ROWS items. Example: if that constant were
                    // 4, a section with 6 child categories shows the first 4 in position order.
                    int mx = Math.min(Constant.NUM_OF_ROWS, itms.size());
                    sectionItems[row] = new ProductItem[mx];
                    for (int col = 0; col < mx; col++) {
                        ProductItem itm = itms.get(col);
                        sectionItems[row][col] = itm;
                    }
                }
                // The same adapter class is attached either to a ListView without dividers or to a
                // GridView, matching the layout chosen in onCreate.
                if (Constant.HOME_ITEM_CONTAINER == 0) {
                    adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns,
                            R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                    list = (ListView) findViewById(R.id.sectionedGrid_list);
                    list.setAdapter(adapter);
                    list.setDividerHeight(0);
                } else {
                    adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns_grid,
                            R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                    grid = (GridView) findViewById(R.id.sectionedGrid_list);
                    grid.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "exception " + e);
        }
    }
    
    public void initTop()
    {   	
    	Log.d(TAG, "Home banner initTop ");
    	// Banner branch, reached from loadData1 when there is no New Products id. Banner entries
    	// are category rows that are already stored, so the slider is filled straight from the
    	// database by the TOP_CATEGORIES loader.
    	if (bannerCatId != null && bannerCatId.length() > 0) {
    		topSwitcher.setDisplayedChild(1);
    		Log.d(TAG, "Home banner initTop bannerCatId  " + bannerCatId);
            topBannerCatAdapter = new MyCategoryBannerAdapter();
            // Re-reads the id from the first category named "Banner Categories" anywhere in the
            // table, not only under Home; when none is found, the id already held is kept.
            Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID}, CategoryItem.KEY_NAME + "=?", new String[]{"Banner Categories"}, CategoryItem.KEY_POSTION + " ASC");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                bannerCatId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
            }
            Log.d(TAG, "Home banner initTop DB bannerCatId  " + bannerCatId);
            // Both branches start the same loader; they differ only in whether the slider is a
            // JazzyViewPager or the ViewPager inside PagerContainer.
            if (Constant.JEZZYVIEW_CONTAINER == 0){
                setupJazziness(JazzyViewPager.TransitionEffect.Accordion, topBannerCatAdapter);
                getSupportLoaderManager().initLoader(TOP_CATEGORIES, null, this);
            } else {
                setupViewPager(topBannerCatAdapter);
                getSupportLoaderManager().initLoader(TOP_CATEGORIES, null, this);
            }
        } else {
            // Product branch, reached after RetrieveTopTask has stored the New Products products
            // and cleared bannerCatId. The id comes from the first category with that exact name;
            // when none matches, the earlier value stays.
            Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID}, CategoryItem.KEY_NAME + "=?", new String[]{"New Products"}, CategoryItem.KEY_POSTION + " ASC");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                newProductId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
            }
            topAdapter = new MyAdapter();
            // Only setupJazziness starts the rotation timer, so a slider set up through
            // setupViewPager does not turn pages by itself.
            if (Constant.JEZZYVIEW_CONTAINER == 0)
                setupJazziness(JazzyViewPager.TransitionEffect.CubeOut, topAdapter);
            else
                setupViewPager(topAdapter);
            // The TOP_PRODUCTS loader captures newProductId when it is created, so the id has to
            // be set before this call.
            getSupportLoaderManager().initLoader(TOP_PRODUCTS, null, this);
        }
    }
    
    public void initBottom()
    {
    	   // Rebuilds the bottom half from the database after the bottom products have been
    	   // fetched, or at once when loadData1 finds no product sections to fetch. It repeats the
    	   // category split of init: the two slider categories are removed, children with their
    	   // own child categories become sections of those categories, and the rest stay in
    	   // dummyCatIds for the BOTTOM loader.
    	   Log.d(TAG, "initBottom inside ");
    	   Log.d(TAG, "initBottom inside home id " + categoryIDForHome);
           Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID}, CategoryItem.KEY_PARENTID + "=?", new String[]{categoryIDForHome}, CategoryItem.KEY_POSTION + " ASC");
           Log.d(TAG, "initBottom c " + c);
           if (c != null && c.getCount() > 0) {
               Log.d(TAG, "initBottom c count " + c.getCount());
               while (c.moveToNext()) {
                   catIds.add(c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID)));
                   Log.d(TAG, "initBottom cat ID " + c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                   catNames.add(c.getString(c.getColumnIndex(CategoryItem.KEY_NAME)));
                   Log.d(TAG, "initBottom cat name " + c.getColumnIndex(CategoryItem.KEY_NAME));
               }
               // Same index handling as in init: New Products is removed from both dummy lists by
               // its catNames index, and Banner Categories is then looked up in the already
               // shortened dummy list.
               dummyCatIds = new ArrayList<String>(catIds);
               dummyCatNames = new ArrayList<String>(catNames);
               int index = catNames.indexOf(new String("New Products"));
               Log.d(TAG, "initBottom cat index " + index);
               if (index != -1) {
                   newProductId = dummyCatIds.get(index);
                   dummyCatIds.remove(index);
                   dummyCatNames.remove(index);
               }
               index = dummyCatNames.indexOf(new String("Banner Categories"));
               Log.d(TAG, "initBottom cat index " + index);
               if (index != -1) {
                   bannerCatId = dummyCatIds.get(index);
                   dummyCatIds.remove(index);
                   dummyCatNames.remove(index);
               }

               catIds = new ArrayList<String>(dummyCatIds);
               Log.d(TAG, "initBottom cat index catIds" + catIds);
               Log.d(TAG, "initBottom cat index catIds.size()" + catIds.size());
               catNames = new ArrayList<String>(dummyCatNames);
               Log.d(TAG, "initBottom cat index catNames" + catNames);
               // Each remaining child is queried once for child categories; a hit moves it to the
               // subCat lists and out of the dummy lists, so only product sections remain in
               // dummyCatIds.
               for (int i = 0; i < catIds.size(); i++) {
                   c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
                           new String[]{CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID},
                           CategoryItem.KEY_PARENTID + "=?",
                           new String[]{catIds.get(i)}, CategoryItem.KEY_POSTION + " ASC");
                   Log.d(TAG, "initBottom cat index c.getCount()" + c.getCount());
                   if (c != null && c.getCount() > 0) {
                       subCatIds.add(catIds.get(i));
                       subCatNames.add(catNames.get(i));
                       dummyCatIds.remove(new String(catIds.get(i)));
                       dummyCatNames.remove(new String(catNames.get(i)));
                   }
                   if (c != null)
                       c.close();
               }
           }
           // Built the same way as in init: for every sub-category section, its child categories
           // become isSubCat ProductItems stored under the section's name.
           parentCategories = new HashMap<String, ArrayList<ProductItem>>();
           Log.d(TAG, "initBottom cat index parentCategories" + parentCategories);
           Log.d(TAG, "initBottom cat index subCatIds.size()" + subCatIds.size());
           for (int i = 0; i < subCatIds.size(); i++) {
               c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + "=?", new String[]{subCatIds.get(i)}, CategoryItem.KEY_POSTION + " ASC");
               ArrayList catItems = new ArrayList();
               if (c != null) {
                   while (c.moveToNext()) {
                       ProductItem item = new ProductItem();
                       item.isSubCat = true;
                       item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                       Log.d(TAG, "initBottom cat index item.productId" + item.productId);
                       item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                       Log.d(TAG, "initBottom cat index item.name" + item.name);
                       item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                       Log.d(TAG, "initBottom cat index item.catId" + item.catId);
                       item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                       catItems.add(item);
                   }
                   c.close();
               }
               parentCategories.put(subCatNames.get(i), catItems);
           }
           Log.d(TAG, "initBottom dummyCatIds.size() " + dummyCatIds.size());
           // With product sections left, the BOTTOM loader finishes the list; with none, the list
           // is built here with each row capped at NUM_OF_ROWS.
           if (dummyCatIds.size() > 0) {
               getSupportLoaderManager().initLoader(BOTTOM, null, this);
           } else {
               Map<String, ArrayList<ProductItem>> tree =
                       new TreeMap<String, ArrayList<ProductItem>>(
                               parentCategories);
               sectionHeaders = new String[tree.size()];
               sectionItems = new ProductItem[tree.size()][];
               Set<String> keys = tree.keySet();
               int itr = 0;
               for (String key : keys) {
                   sectionHeaders[itr] = key;
                   itr++;
               }
               for (int row = 0; row < tree.size(); row++) {
                   ArrayList<ProductItem> itms = tree.get(sectionHeaders[row]);
                   int mx = Math.min(Constant.NUM_OF_ROWS, itms.size());
                   sectionItems[row] = new ProductItem[mx];
                   for (int col = 0; col < mx; col++) {
                       ProductItem itm = itms.get(col);
                       sectionItems[row][col] = itm;
                   }
               }
               // The view type again follows HOME_ITEM_CONTAINER so that it matches the layout set
               // in onCreate.
               if (Constant.HOME_ITEM_CONTAINER == 0) {
                   adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns,
                           R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                   list = (ListView) findViewById(R.id.sectionedGrid_list);
                   list.setAdapter(adapter);
                   list.setDividerHeight(0);
               } else {
                   adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns_grid,
                           R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                   grid = (GridView) findViewById(R.id.sectionedGrid_list);
                   grid.setAdapter(adapter);
               }
           }
    }

    /**
     * Called only from setupJazziness, with 4 seconds, so each JazzyViewPager setup restarts the
     * rotation from the current value of page.
     */
    public void pageSwitcher(int seconds) {
        // Each call replaces the Timer of an earlier call, which is cancelled first.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // The first switch happens at once (delay 0), then every seconds * 1000 ms, so
        // pageSwitcher(4) gives a period of 4000 ms.
        timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
    }

    /**
     * Timer callback for the top slider. It runs on the Timer's own thread, so each pager change
     * is posted to the UI thread through runOnUiThread.
     */
    class RemindTask extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    PagerAdapter pageadapter;
                    if (topBannerCatAdapter != null)
                        pageadapter = topBannerCatAdapter;
                    else
                        pageadapter = topAdapter;
                    // page is applied first and then advanced on each tick. Once it has gone past
                    // getCount(), the next tick returns to the first page. The banner adapter is
                    // used when it exists, otherwise the product adapter. The JazzyViewPager is
                    // moved whenever it was set up, as init does for New Products whatever the
                    // container setting.
                    if (page > pageadapter.getCount()) {
                        // Example with 3 pages: ticks request items 0, 1, 2 and 3, and ViewPager
                        // keeps the last request within range and stays on page 2; page is then 4,
                        // which is more than 3, so the next tick returns to page 0.
                        page = 0;
                        if (mJazzy != null) {
                            mJazzy.setCurrentItem(page);
                        } else {
                            ViewPager pager = mContainer.getViewPager();
                            pager.setCurrentItem(page);
                        }
                    } else {
                        if (mJazzy != null) {
                            mJazzy.setCurrentItem(page++);
                        } else {
                            ViewPager pager = mContainer.getViewPager();
                            pager.setCurrentItem(page++);
                        }
                    }
                }
            });
        }
    }

    private void setupViewPager(PagerAdapter adapter) {

        // Wires the adapter into the ViewPager held by PagerContainer. Unlike setupJazziness, this
        // does not start the rotation timer.
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        ViewPager pager1 = mContainer.getViewPager();
        pager1.setAdapter(adapter);
        // The offscreen limit is the adapter's count at this moment. On the init and initTop paths
        // topData is filled later by the loader, and ViewPager raises any limit below 1 to 1.
        pager1.setOffscreenPageLimit(adapter.getCount());
        pager1.setPageMargin(15);
        // Turning off child clipping lets pages draw outside the pager's own bounds inside the
        // surrounding container, with a 15 pixel margin between them.
        pager1.setClipChildren(false);
        mIndicator = null;
        // The indicator is only looked up here; unlike in setupJazziness it is not connected to
        // this pager.
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

    }

    private void setupJazziness(JazzyViewPager.TransitionEffect effect, PagerAdapter adapter) {
        mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
        // The effect sets the page transition: init and the banner branch of initTop pass
        // Accordion, the product branch of initTop passes CubeOut.
        mJazzy.setTransitionEffect(effect);
        Log.d(TAG, "Home setupJazziness" + effect);
        mJazzy.setAdapter(adapter);
        mJazzy.setPageMargin(5);
        mIndicator = null;
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The circle indicator follows mJazzy's pages, so its dots track both swipes and the
        // timer's moves.
        mIndicator.setViewPager(mJazzy);
        // Starts the slider rotation with a 4 second period, cancelling any earlier timer.
        pageSwitcher(4);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menudef, menu);
        // show the cart, favourite and notification counts as badges on their menu icons
        if (Wellenix.count != -1) {
            MenuItem item = menu.findItem(R.id.action_cart);
            // Badges are drawn by Utils.setBadgeCount on the menu icon, which has to be a
            // LayerDrawable for this cast to hold. The same holds for the favourite and
            // notification icons below.
            LayerDrawable icon = (LayerDrawable) item.getIcon();
            Utils.setBadgeCount(this, icon, Wellenix.count);
        }
        if (Wellenix.favcount != -1) {
            MenuItem item = menu.findItem(R.id.action_favorite);
            LayerDrawable icon = (LayerDrawable) item.getIcon();
            Utils.setBadgeCount(this, icon, Wellenix.favcount);
        }
        if (Wellenix.notifycount != -1) {
            MenuItem item = menu.findItem(R.id.action_notifications);
            LayerDrawable icon = (LayerDrawable) item.getIcon();
            Utils.setBadgeCount(this, icon, Wellenix.notifycount);
        }
        // The SearchView takes this activity's searchable configuration from SearchManager, so its
        // search is tied to this component.
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
        int searchImgId = R.id.search_button; // I used the explicit layout ID of searchview's ImageView
        ImageView v = (ImageView) searchView.findViewById(searchImgId);
        // Replaces the image of the SearchView's own search button with the app's search icon.
        v.setImageResource(R.drawable.ic_action_search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(
                getComponentName()));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // On submit the hint is reset and the cart icon hidden before
                        // SearchResultsActivity opens with the query under the extra "query".
                        // CLEAR_TOP closes activities above an existing SearchResultsActivity in
                        // its task.
                        searchView.setQueryHint(getResources().getString(R.string.search_hint));
                        MenuItem cartItem = menu.findItem(R.id.action_cart);
                        LayerDrawable cartIcon = (LayerDrawable) cartItem.getIcon();
                        cartIcon.setVisible(false, true);
                        Intent intent = new Intent(HomeActivity.this, SearchResultsActivity.class);
                        intent.putExtra("query", query);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Returning false leaves the SearchView free to carry on with its default
                        // submit handling as well.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh reloads the whole catalogue and then restarts this screen; see
            // refreshCalled.
            case R.id.action_refresh:
                refreshCalled();
                break;
            case R.id.action_cart:
                // Wellenix.count is -1 when the cart is empty, so only a positive count opens the
                // cart screen.
                if (Wellenix.count > 0) {
                    Intent i;
                    // Quick cart opens OrderScreen1; otherwise OrderScreen3 opens with isCart set
                    // to true.
                    if (Constant.ENABLE_ORDER_QUICK_CART)
                        i = new Intent(this, OrderScreen1.class);
                    else {
                        i = new Intent(this, OrderScreen3.class);
                        i.putExtra("isCart", true);
                    }
                    startActivity(i);
                } else
                    Toast.makeText(HomeActivity.this, "Cart is empty", Toast.LENGTH_LONG).show();
                break;

            case R.id.action_enquiry:
                intent = new Intent(this, EnquiryInputActivity.class);
                startActivity(intent);
                break;
            case R.id.action_clearcust:
                clearCustomer();
                break;
            case R.id.action_favorite:
                Wellenix.openFavorites();
                break;
            case R.id.action_notifications:
                Wellenix.openNotifications();
                break;
        }
        // Every item, handled here or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSearchRequested() {
        // Starts the search UI with an app-data Bundle holding one string entry and reports the
        // request as handled.
        Bundle appData = new Bundle();
        appData.putString("hello", "world");
        startSearch(null, false, appData, false);
        return true;
    }

    private void checkShowTutorial() {
        // Show the tour once after each app update
        int oldVersionCode = Preferences.getAppPrefInt(this, "version_code");
        int currentVersionCode = in.wellenix.sellqwik.util.Utils.getAppVersionCode(this);
        // The stored code is written only after the tour starts, so the tour shows again only when
        // the installed version code rises above it.
        if(currentVersionCode > oldVersionCode) {
            startActivity(new Intent(this, TourActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Preferences.putAppPrefInt(this, "version_code", currentVersionCode);
        }
    }

    public void clearCustomer() {
        // Clears the saved favourite user and confirms the reset with a toast.
        Wellenix.getInstance().getPrefs().setFavUserDTONull();
        Toast.makeText(HomeActivity.this, "Customer info reset", Toast.LENGTH_LONG).show();
    }

    public void refreshCalled() {
        // The dialog can't be cancelled, so it stays until hideProgress runs: from
        // RetrieveMainCategoryTask1, from a failed login in RetrieveLoginTask, or on the offline
        // path below.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // With a connection, all cached catalogue tables are cleared before reloading. The order
        // and notification tables are left as they are.
        if (Wellenix.getInstance().isConnectingToInternet()) {
            getContentResolver().delete(Constant.PRODUCT_DETAILS_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.PRODUCT_IMAGES_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.PRODUCT_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.CATEGORY_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.FAVPRODUCT_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, null, null);
            getContentResolver().delete(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, null, null);
        }

        // The value compareTime gives for the last login time and now is tested against
        // SESSION_EXPIRY; above it, a fresh login runs with the tag "refresh" before the category
        // tree is fetched.
        long latLogin = Wellenix.getInstance().getLastLogin();
        long current = System.currentTimeMillis();
        if (Wellenix.getInstance().isConnectingToInternet()) {
            if (Wellenix.getInstance().compareTime(latLogin, current) > Constant.SESSION_EXPIRY) {
                RetrieveLoginTask loginTask = new RetrieveLoginTask();
                loginTask.execute("refresh");
            } else {
                // Within the expiry window the stored session id is reused.
                // RetrieveMainCategoryTask1 still logs in again on its own before it fetches the
                // tree.
                sessionId = Wellenix.getInstance().getSessionId();
                RetrieveMainCategoryTask1 task = new RetrieveMainCategoryTask1();
                task.execute();
            }

        } else {
            hideProgress();
            showError(R.string.no_internet);
        }

    }


    public void hideProgress() {
        // Nulling the field after dismiss makes later calls do nothing until refreshCalled creates
        // a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void onSearch(View v) {
        // Opens the search screen as a new activity on top of this one.
        Intent i = new Intent(this, SearchActivity.class);
        startActivity(i);
    }


	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Each loader's selection arguments are fixed when it is created: newProductId for
		// TOP_PRODUCTS, bannerCatId for TOP_CATEGORIES and the first pending product section for
		// BOTTOM. An id outside the switch returns null.
		Log.d(TAG, "Home banner onCreateLoader case " + loaderId);
        CursorLoader loader = null;
        switch (loaderId) {
            case TOP_PRODUCTS:
                loader = new CursorLoader(
                        HomeActivity.this,
                        Constant.PRODUCT_CONTENT_URI,
                        null,                     // Projection
                        ProductItem.KEY_CATID + "=? ",                     // Selection
                        new String[]{newProductId},                     // Selection Args
                        Constant.getProductSortingOrder()                    // Sort
                );
                break;
            case TOP_CATEGORIES:
            	Log.d(TAG, "Home banner case TOP_CATEGORIES ");
                loader = new CursorLoader(
                        HomeActivity.this,
                        Constant.CATEGORY_CONTENT_URI,
                        null,                     // Projection
                        CategoryItem.KEY_PARENTID + "=? ",                     // Selection
                        new String[]{bannerCatId},                     // Selection Args
                        CategoryItem.KEY_POSTION + " ASC"                     // Sort
                );
                break;
            // BOTTOM reads dummyCatIds.get(0); init and initBottom start it only when that list is
            // not empty.
            case BOTTOM:
                loader = new CursorLoader(
                        HomeActivity.this,
                        Constant.PRODUCT_CONTENT_URI,
                        null,                     // Projection
                        ProductItem.KEY_CATID + "=?",                     // Selection
                        new String[]{dummyCatIds.get(0)},                     // Selection Args
                        Constant.getProductSortingOrder()                          // Sort
                );
                break;

        }
        return loader;
    }

    /**
     * Ids already placed in topData. A CursorLoader delivers again when its data changes, and this
     * list keeps a second delivery from adding the same row twice.
     */
    ArrayList<String> inserted;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    	// Runs on the UI thread for each delivery. The loader owns c, so the cursor is read here
    	// but not closed.
    	Log.d(TAG, "Home banner onLoadFinished inside  " + loader.getId());
        switch (loader.getId()) {
            // New Products: rows are appended to topData without clearing it, so a later delivery
            // only adds products whose id is not yet in inserted. Every row gets the category name
            // "New Products".
            case TOP_PRODUCTS:
                if (c != null && c.getCount() > 0) {

                    Log.e("onLoadFinished", "TOP : " + c.getCount());
                    while (c.moveToNext()) {
                        ProductItem item = new ProductItem();

                        item.createdAt = c.getString(c.getColumnIndex(ProductItem.KEY_CREATED_AT));
                        item.description = c.getString(c.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                        item.shortDescription = c.getString(c.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                        item.imageId = c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE));
                        item.name = c.getString(c.getColumnIndex(ProductItem.KEY_NAME));
                        // A price that can't be read as a double becomes 0.0 instead of ending the
                        // loop.
                        try {
                            item.price = c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE));
                        } catch (Exception e) {
                            item.price = 0.0;
                            e.printStackTrace();
                        }
                        item.productId = c.getString(c.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                        item.updatedAt = c.getString(c.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                        item.type = c.getString(c.getColumnIndex(ProductItem.KEY_TYPE));
                        item.isFav = c.getString(c.getColumnIndex(ProductItem.KEY_ISFAV));
                        item.sku = c.getString(c.getColumnIndex(ProductItem.KEY_SKU));
                        item.qty = c.getInt(c.getColumnIndex(ProductItem.KEY_QTY));
                        item.ins_time = c.getString(c.getColumnIndex(ProductItem.KEY_TIME));
                        item.catName = "New Products";
                        item.user = c.getString(c.getColumnIndex(ProductItem.KEY_USER));
                        item.email = c.getString(c.getColumnIndex(ProductItem.KEY_EMAIL));
                        item.catId = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
                        if (!inserted.contains(new String(item.productId))) {
                            topData.add(item);
                            inserted.add(item.productId);
                        }
                    }
                    // topAdapter exists whenever this loader runs, since every path creates it
                    // before initLoader(TOP_PRODUCTS).
                    topAdapter.notifyDataSetChanged();
                } else
                    Log.e("onLoadFinished", "TOP : 00000000");
                break;
            case TOP_CATEGORIES:
            	Log.d(TAG, "Home banner onLoadFinished case TOP_CATEGORIES  ");
                // Banner categories: topData and inserted are cleared first, so each delivery
                // replaces the slider contents with the current child categories of bannerCatId,
                // still skipping repeated ids.
                if (c != null && c.getCount() > 0) {

                    Log.e("onLoadFinished", "TOP : " + c.getCount());
                    if (inserted != null) {
                        inserted.clear();
                    }
                    if (topData != null)
                        topData.clear();
                    while (c.moveToNext()) {
                        CategoryItem item = new CategoryItem();
                        item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                        item.id = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                        item.childrenCount = c.getString(c.getColumnIndex(CategoryItem.KEY_CHILDREN_COUNT));
                        item.position = c.getInt(c.getColumnIndex(CategoryItem.KEY_POSTION));
                        item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                        if (!inserted.contains(new String(item.id))) {
                            topData.add(item);
                            inserted.add(item.id);
                        }
                        Log.d(TAG, "Home banner onLoadFinished size  " + inserted.size());
                    }
                    Log.d(TAG, "Home banner onLoadFinished topBannerCatAdapter  " + topBannerCatAdapter);
                    // As with products, the banner adapter is always created before
                    // initLoader(TOP_CATEGORIES).
                    topBannerCatAdapter.notifyDataSetChanged();
                } 
                break;
            case BOTTOM:
                // The loader's own cursor holds the products of dummyCatIds[0]. They are stored
                // under dummyCatNames[0] only when that name is not yet a key, and only then is
                // the head removed from both dummy lists.
                ArrayList<ProductItem> items = new ArrayList<ProductItem>();
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        ProductItem item = new ProductItem();
                        item.createdAt = c.getString(c.getColumnIndex(ProductItem.KEY_CREATED_AT));
                        item.description = c.getString(c.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                        item.shortDescription = c.getString(c.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                        item.imageId = c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE));
                        item.name = c.getString(c.getColumnIndex(ProductItem.KEY_NAME));
                        try {
                            item.price = c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE));
                        } catch (Exception e) {
                            item.price = 0.0;
                            e.printStackTrace();
                        }
                        item.productId = c.getString(c.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                        item.updatedAt = c.getString(c.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                        item.type = c.getString(c.getColumnIndex(ProductItem.KEY_TYPE));
                        item.sku = c.getString(c.getColumnIndex(ProductItem.KEY_SKU));
                        item.qty = c.getInt(c.getColumnIndex(ProductItem.KEY_QTY));
                        item.isFav = c.getString(c.getColumnIndex(ProductItem.KEY_ISFAV));
                        item.ins_time = c.getString(c.getColumnIndex(ProductItem.KEY_TIME));
                        item.user = c.getString(c.getColumnIndex(ProductItem.KEY_USER));
                        item.email = c.getString(c.getColumnIndex(ProductItem.KEY_EMAIL));
                        String s = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
                        item.catId = s;
                        int index = dummyCatIds.indexOf(new String(s));
                        items.add(item);
                    }

                }
                // Any failure here, such as an empty dummy list, is printed and the build goes on
                // with the remaining sections.
                try {

                    if (!parentCategories.containsKey(dummyCatNames.get(0))) {
                        parentCategories.put(dummyCatNames.get(0), items);
                        dummyCatIds.remove(0);
                        dummyCatNames.remove(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every remaining product section is read here in turn. loadInBackground runs the
                // query directly on the calling thread, which in this callback is the UI thread.
                for (int i = 0; i < dummyCatIds.size(); i++) {
                    CursorLoader loader1 = new CursorLoader(
                            HomeActivity.this,
                            Constant.PRODUCT_CONTENT_URI,
                            null,                     // Projection
                            ProductItem.KEY_CATID + "=?",                     // Selection
                            new String[]{dummyCatIds.get(i)},                     // Selection Args
                            Constant.getProductSortingOrder()                          // Sort
                    );

                    ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
                    Cursor cc = loader1.loadInBackground();
                    if (cc != null && cc.getCount() > 0) {
                        while (cc.moveToNext()) {
                            ProductItem item = new ProductItem();
                            item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
                            item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                            item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                            item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
                            item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
                            try {
                                item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
                            } catch (Exception e) {
                                item.price = 0.0;
                                e.printStackTrace();
                            }
                            item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                            item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                            item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
                            item.sku = cc.getString(cc.getColumnIndex(ProductItem.KEY_SKU));
                            item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
                            item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
                            item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
                            item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
                            item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
                            String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
                            item.catId = s;
                            // The section name is found by matching the row's category id against
                            // dummyCatIds. Example: with dummyCatIds = [12, 15] and dummyCatNames
                            // = [Shoes, Bags], a row with category 15 gets catName Bags.
                            int index = dummyCatIds.indexOf(new String(s));
                            item.catName = dummyCatNames.get(index);
                            Log.e("CAT NAME -- ", item.catName);
                            items1.add(item);
                        }

                    }
                    if (cc != null)
                        cc.close();

                    try {
                        // A section whose name is already present keeps the list stored first.
                        if (!parentCategories.containsKey(dummyCatNames.get(i))) {
                            parentCategories.put(dummyCatNames.get(i), items1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // TreeMap sorts the section names, so sectionHeaders holds the headers in alphabetical
                // order and sectionItems[row] holds the items for sectionHeaders[row]. BookcaseAdapter depends
                // on both arrays having the same length and order.
                Map<String, ArrayList<ProductItem>> tree =
                        new TreeMap<String, ArrayList<ProductItem>>(
                                parentCategories);
                sectionHeaders = new String[tree.size()];
                sectionItems = new ProductItem[tree.size()][];
                Set<String> keys = tree.keySet();
                int itr = 0;
                for (String key : keys) {
                    sectionHeaders[itr] = key;
                    itr++;
                }
                for (int row = 0; row < tree.size(); row++) {
                    ArrayList<ProductItem> itms = tree.get(sectionHeaders[row]);
                    // In this path each row is capped at NUM_OF_COLUMNS, while the paths without
                    // product sections cap rows at NUM_OF_ROWS.
                    int mx = Math.min(Constant.NUM_OF_COLUMNS, itms.size());
                    sectionItems[row] = new ProductItem[mx];
                    for (int col = 0; col < mx; col++) {
                        ProductItem itm = itms.get(col);
                        sectionItems[row][col] = itm;
                    }
                }
                // A new adapter is attached on each BOTTOM delivery, replacing the earlier one.
                if (Constant.HOME_ITEM_CONTAINER == 0) {
                    adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns,
                            R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                    list = (ListView) findViewById(R.id.sectionedGrid_list);
                    list.setAdapter(adapter);
                    list.setDividerHeight(0);
                } else {
                    adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns_grid,
                            R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
                    grid = (GridView) findViewById(R.id.sectionedGrid_list);
                    grid.setAdapter(adapter);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing outside onLoadFinished keeps a loader cursor, so a reset only logs.
        Log.e("Loader", "onLoaderReset");
    }

    public void loadData() {
        // Walks the whole category table in position order to find sections to fetch. A category
        // whose parent is already in parentIds marks that parent in hasSubIds, so a child is only
        // noticed when it comes after its parent in that order; ids ends up as the categories with
        // no such child.
        ArrayList<String> parentIds = new ArrayList<String>();
        ArrayList<String> subIds = new ArrayList<String>();
        ArrayList<String> hasSubIds = new ArrayList<String>();
        String newProductId = null;
        Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, null, null, CategoryItem.KEY_POSTION + " ASC");
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                CategoryItem category = new CategoryItem();
                category.id = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                category.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                category.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                category.parentId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                if (category.name != null &&
                        !category.name.equals("New Products")) {
                    if (category.id != null && !category.parentId.equals("3"))
                        parentIds.add(category.id);
                    if (category.parentId != null && parentIds.contains(new String(category.parentId))
                            && !category.parentId.equals("3")) {
                        subIds.add(category.id);
                        hasSubIds.add(category.parentId);
                    }
                } else {
                    newProductId = category.id;
                }
            }

            Log.d(TAG, "retB inside loaddata ");
            if (parentIds != null && parentIds.size() > 0) {
                int size = parentIds.size();
                ArrayList<String> ids = new ArrayList<String>();
                for (int i = 0; i < size; i++) {
                    String catId = parentIds.get(i);
                    if (!hasSubIds.contains(new String(catId))) {
                        ids.add(parentIds.get(i));
                    }
                }
                // With a connection, New Products products are fetched by RetrieveTopTask and the
                // childless categories by RetrieveBottomTask; offline, the no_internet dialog
                // shows.
                if (Wellenix.getInstance().isConnectingToInternet()) {
                    if (newProductId != null && newProductId.length() > 0) {
                        RetrieveTopTask task = new RetrieveTopTask();
                        task.execute(newProductId);
                    }
                    Log.d(TAG, "retB ids " + ids);
                    if (ids != null && ids.size() > 0) {
                        Log.d(TAG, "retB calling RetrieveBottomTask ");
                        RetrieveBottomTask task = new RetrieveBottomTask();
                        task.execute(ids.toArray(new String[ids.size()]));
                    }
                } else
                    showError(R.string.no_internet);

            }
        }

    }
    
    public void loadData1() {
        // Start-up loader for a cold cache: sorts Home's children into the New Products id, the
        // Banner Categories id and plain ids, trims the plain ids to those without child
        // categories, and starts the work that fills the two halves.
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> dummy;
        String newProductId = null;
        Log.d(TAG, "Home banner loaddata1 ");
        String[] projection={CategoryItem.KEY_CATEGORY_ID,CategoryItem.KEY_NAME};
        Log.d(TAG, "loadData1 HomeActivity projection " +projection);
        // Here Home's children are read in name order, not position order, so bottom products are
        // fetched in that order.
        Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,null, CategoryItem.KEY_PARENTID + " =?", new String[]{categoryIDForHome}, CategoryItem.KEY_NAME + " ASC");
        Log.d(TAG, "loadData1 HomeActivity c " + c);
        Log.d(TAG, "loadData1 HomeActivity c " + c.getCount());
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                String name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                // Names are compared ignoring case. A child matching neither special name is a
                // candidate product section.
                if (name != null && !name.equalsIgnoreCase("New Products") && name!= null && !name.equalsIgnoreCase("Banner Categories")) {
                	Log.d(TAG, "retB loaddata1 adding to ids " + id);
                    ids.add(id);
                } else if (name.equalsIgnoreCase("New Products")) {
                    newProductId = id;
                } else if (name.equalsIgnoreCase("Banner Categories")) {
                    bannerCatId = id;
                    Log.d(TAG, "retB loaddata1 bannerCatId-- " + bannerCatId);
                }
            }
        }
        
        dummy = new ArrayList<String>(ids);
        Log.d(TAG, "retB loaddata1 dummy.size() " + dummy.size());
        // keep only the categories without sub categories
        if (dummy.size() > 0) {
            // Removing an entry shifts the next one into index i, so i is stepped back. Example:
            // with [A, B, C] and only B having children, removing B at i = 1 sets i to 0, and the
            // next pass checks C at index 1.
            for (int i = 0; i < dummy.size(); i++) {
            	Log.d(TAG, "retB loaddata1 dummy.get(i) " + dummy.get(i));
                c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + " =?", new String[]{dummy.get(i)}, CategoryItem.KEY_POSTION + " ASC");
                Log.d(TAG, "retB loaddata1 dummy.get(i) c " + c);
                Log.d(TAG, "retB loaddata1 dummy.get(i) c  count" + c.getCount());
                if (c != null && c.getCount() > 0) {
                    dummy.remove(i);
                    i--;
                }
                if (c != null)
                    c.close();
            }
        }
        Log.d(TAG, "retB Home banner loaddata1 newProductId " + newProductId);
        Log.d(TAG, "retB Home banner loaddata1 bannerCatId " + bannerCatId);
        

        if (Wellenix.getInstance().isConnectingToInternet()) {
        	Log.d(TAG, "Home isConnecting ");
            // New Products is fetched over the network first, and RetrieveTopTask then clears
            // bannerCatId and calls initTop. Banner entries need no fetch because they are
            // category rows already stored, so initTop runs at once.
            if (newProductId != null && newProductId.length() > 0) {
            	Log.d(TAG, "Home newProductId != null ");
                RetrieveTopTask task = new RetrieveTopTask();
                task.execute(newProductId);
            }
            else if (bannerCatId != null && bannerCatId.length() > 0)
            {
            	Log.d(TAG, "Home banner calling initTop  ");
            	initTop();
            }
            Log.d(TAG, "retB loaddata1 dummy.size() after toptask" + dummy.size());
            // Product sections are fetched by RetrieveBottomTask, whose onPostExecute calls
            // initBottom. With none to fetch, the bottom half is shown and built from the database
            // right away.
            if (dummy.size() > 0) {
            	Log.d(TAG, "retB loaddata1------- " + dummy.size());
                RetrieveBottomTask task = new RetrieveBottomTask();
                task.execute(dummy.toArray(new String[dummy.size()]));
            }
            else
            {
            	Log.d(TAG, "retB loaddata1------- initbottom " + dummy.size());
            	bottomSwitcher.setDisplayedChild(1);
            	initBottom();
            }
        } else
            showError(R.string.no_internet);

    }

    public void retrieveTopProducts(String catId) {
        // Runs on RetrieveTopTask's background thread. It asks the SOAP service at Constant.URL
        // for the products assigned to catId under the current session and customer group, then
        // stores each one as a product row.
        List<ContentValues> data = new ArrayList<ContentValues>();
        try {

            SoapObject request;
            // A SOAP 1.1 envelope in dotNet mode with the standard XML Schema and SOAP encoding
            // namespaces; every request in this class is built the same way.
            SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            env.dotNet = true;
            env.xsd = "http://www.w3.org/2001/XMLSchema";
            env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
            request = new SoapObject("urn:Magento", "catalogCategoryAssignedProducts");
            Log.d("retrieveTopProducts", "result request " + request);

            Log.d("retrieveTopProducts", "result new sesseionId " + Wellenix.getInstance().getSessionId());
            request.addProperty("sessionId ", Wellenix.getInstance().getSessionId());
            request.addProperty("categoryId", catId);
            request.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
            Log.d("RetrieveMainCategoryTask ", "customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());
            env.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
            androidHttpTransport.debug = true;
            // The SOAPAction is empty; the operation is named by the request object.
            androidHttpTransport.call("", env);
            SoapObject response = (SoapObject) env.getResponse();
            Log.e("ALEX -- retrieveTopProducts -- ", response.toString());
            // The parser returns a Hashtable, so products are inserted in the table's enumeration
            // order rather than the order of the response.
            Hashtable<String, ProductItem> list = Parser.parseProducts(response);
            Log.d("retrieveTopProducts", "retrieveTopProducts size " + list.size());
            Enumeration<ProductItem> en = list.elements();
            while (en.hasMoreElements()) {
                ProductItem product = en.nextElement();
                ContentValues values = new ContentValues();
                Log.d("retrieveTopProducts", "ProductItem " + product);
                if (product != null) {
                    values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
                    values.put(ProductItem.KEY_TYPE, product.type);
                    values.put(ProductItem.KEY_SKU, product.sku);
                    // KEY_CATID is set to the requested category, which is the value the
                    // TOP_PRODUCTS loader later selects on.
                    values.put(ProductItem.KEY_CATID, catId);
                    values.put(ProductItem.KEY_QTY, product.qty);
                    Log.d("RetrieveProductTask", "ProductItem product.qty " + product.qty);
                    values.put(ProductItem.KEY_NAME, product.name);
                    values.put(ProductItem.KEY_DESCRIPTION, product.description);
                    values.put(ProductItem.KEY_SHORTDESCRIPTION, product.shortDescription);
                    values.put(ProductItem.KEY_PRICE, product.price);
                    values.put(ProductItem.KEY_IMAGE, product.imageId);
                    // Each row is stamped with the current time in milliseconds in KEY_TIME.
                    values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
                    values.put(ProductItem.KEY_POSITION, product.position);
                    values.put(ProductItem.KEY_VIDEOURL, product.videourl);
                    // The product's associated options are saved alongside it through
                    // ScreenSlidePageFragment.
                    ScreenSlidePageFragment.saveAssociatedProductOptions(this, product.productId, product.associatedItemList);
                }
                data.add(values);
                getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);
            }
            // Parser.productList is static and is emptied and dropped after each call; any
            // exception here, such as the list already being null, is ignored.
            try {
                Parser.productList.clear();
                Parser.productList = null;
            } catch (Exception e) {

            }
        } catch (SoapFault fault) {
            try {
                fault.printStackTrace();
                showError(R.string.error_in_server);
            } catch (Exception e) {
                e.printStackTrace();

            }
        } catch (Exception ex) {
            try {
                Log.d("RetrieveTopTask", "" + ex);
                showError(R.string.unknown_error);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


    }

    public void retrieveBottomProducts(String catId) {
        // Same request and storage as retrieveTopProducts, run once for each category by
        // RetrieveBottomTask.
        Log.d(TAG, "retrieveBottomProducts called " + catId);
        List<ContentValues> data = new ArrayList<ContentValues>();
        try {
            SoapObject request;
            SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            env.dotNet = true;
            env.xsd = "http://www.w3.org/2001/XMLSchema";
            env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
            request = new SoapObject("urn:Magento", "catalogCategoryAssignedProducts");
            request.addProperty("sessionId ", Wellenix.getInstance().getSessionId());
            request.addProperty("categoryId", catId);
            request.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
            Log.d("RetrieveMainCategoryTask ", "customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());
            Log.d("RetrieveProductTask", "result request " + request);
            env.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
            androidHttpTransport.debug = true;
            androidHttpTransport.call("", env);
            SoapObject response = (SoapObject) env.getResponse();
            Log.d("RetrieveProductTask", "result response====== " + response.toString());
            Log.e("ALEX -- ProductTask -- ", response.toString());
            Hashtable<String, ProductItem> list = Parser.parseProducts(response);
            Log.d("RetrieveProductTask", "ProductItem size " + list.size());
            Enumeration<ProductItem> en = list.elements();
            while (en.hasMoreElements()) {
                ProductItem product = en.nextElement();
                ContentValues values = new ContentValues();
                Log.d("RetrieveProductTask", "ProductItem " + product);
                if (product != null) {
                    values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
                    values.put(ProductItem.KEY_TYPE, product.type);
                    values.put(ProductItem.KEY_SKU, product.sku);
                    // Rows are tagged with the requested category, which the BOTTOM loader and the
                    // section queries select on.
                    values.put(ProductItem.KEY_CATID, catId);
                    values.put(ProductItem.KEY_QTY, product.qty);
                    Log.d("RetrieveProductTask", "ProductItem product.qty " + product.qty);
                    values.put(ProductItem.KEY_NAME, product.name);
                    values.put(ProductItem.KEY_DESCRIPTION, product.description);
                    values.put(ProductItem.KEY_SHORTDESCRIPTION, product.shortDescription);
                    values.put(ProductItem.KEY_PRICE, product.price);
                    values.put(ProductItem.KEY_IMAGE, product.imageId);
                    values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
                    values.put(ProductItem.KEY_POSITION, product.position);
                    values.put(ProductItem.KEY_VIDEOURL, product.videourl);
                    ScreenSlidePageFragment.saveAssociatedProductOptions(this, product.productId, product.associatedItemList);
                }
                data.add(values);
                getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);

            }
            try {
                Parser.productList.clear();
                Parser.productList = null;
            } catch (Exception e) {

            }


        } catch (SoapFault fault) {
            try {
                fault.printStackTrace();

                showError(R.string.error_in_server);
            } catch (Exception e) {
                e.printStackTrace();

            }
        } catch (Exception ex) {
            // Unlike the top fetch, a failure that is not a SOAP fault is only logged, so
            // RetrieveBottomTask goes on to the next category without a dialog.
            try {
                Log.d("retrieveBottomProducts", "" + ex);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    @Override
    public void okClicked() {
        // Confirming any error dialog, or onStop while one is open, ends the activity.
        finish();
    }

    /**
     * Error dialog shown from RetrieveMainCategoryTask1. The title resource travels in the
     * arguments Bundle, while the listener is held in a plain field set by newInstance.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        DialogClickListener listener;

        public static MyAlertDialogFragment newInstance(int title, DialogClickListener listener) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            frag.listener = listener;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            // Marks a dialog as open so that onStop can finish the activity while it is pending.
            isDialogDisplayed = true;
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The flag is cleared before okClicked finishes the activity.
                                    isDialogDisplayed = false;
                                    listener.okClicked();
                                }
                            }
                    ).create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancelling, for example with Back, clears the flag without finishing the activity.
            isDialogDisplayed = false;
        }

    }

    public void showError(final int messageId) {
        // Can be called from any thread because the dialog is built inside runOnUiThread. The
        // message resource becomes the dialog title, and OK finishes the activity through
        // okClicked.
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    isDialogDisplayed = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle(getResources().getString(messageId));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    okClicked();
                                    isDialogDisplayed = false;
                                }
                            }
                    );
                    builder.show();

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Logs in over SOAP in the background and passes its tag, "oncreate" or "refresh", through as
     * the result; null means the login failed.
     */
    class RetrieveLoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... tags) {
            ArrayList<String> parentIds = new ArrayList<String>();
            ArrayList<String> subIds = new ArrayList<String>();
            ArrayList<String> hasSubIds = new ArrayList<String>();
            try {
                Log.d("RetrieveMainCategoryTask", "RetrieveMainCategoryTask doInBackground  ");
                SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                env.dotNet = true;
                env.xsd = "http://www.w3.org/2001/XMLSchema";
                env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
                SoapObject request = new SoapObject("urn:Magento", "login");
                // The credentials come from Constant.username and Constant.apikey.
                request.addProperty("username", Constant.username);
                request.addProperty("apiKey", Constant.apikey);
                request.addProperty("Content-Type", "application/xml");
                Log.d("RetrieveMainCategoryTask", "request " + request);
                env.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
                androidHttpTransport.debug = true;
                androidHttpTransport.call("", env);
                // The login response is the session id. It is kept on this activity and in
                // Wellenix, together with the login time that refreshCalled compares against
                // SESSION_EXPIRY.
                Object result = env.getResponse();
                Log.d("RetrieveMainCategoryTask", "result " + result);
                Log.d("RetrieveMainCategoryTask -- sessionId", "result id " + result.toString());
                String sessionId = result.toString();
                if (sessionId != null) {
                    HomeActivity.this.sessionId = sessionId;
                    Wellenix.getInstance().setSessionId(sessionId);

                    Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
                }
                return tags[0];
            } catch (SoapFault f) {
                try {

                    f.printStackTrace();
                    showError(R.string.error_in_server);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            } catch (Exception x) {
                try {
                    Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + x);
                    showError(R.string.unknown_error);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {
                sessionId = data;
                // After a refresh login the category tree is fetched; after the start-up login
                // loadData1 builds the screen.
                if (data.equals("refresh")) {
                    RetrieveMainCategoryTask1 task = new RetrieveMainCategoryTask1();
                    task.execute();
                } else
                    loadData1();
            } else {
                // A failed login closes any refresh dialog and shows no_data.
                hideProgress();
                showError(R.string.no_data);
            }
        }
    }

    /**
     * Fetches products for each product section in turn on a background thread, then builds the
     * bottom half from the stored rows.
     */
    class RetrieveBottomTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... categoryIds) {
            try {
                int size = categoryIds.length;
                // At most NUM_OF_ROWS categories are fetched. Example: with 7 ids and a limit of
                // 5, the first 5 are fetched; the other sections are still listed by initBottom
                // from whatever rows are already stored.
                int mx = Math.min(size, Constant.NUM_OF_ROWS);
                for (int i = 0; i < mx; i++) {
                	Log.d(TAG, "retB loop calling retrieveBottomProducts ");
                    retrieveBottomProducts(categoryIds[i]);
                }
            } catch (Exception e) {
                try {
                    Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + e);
                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            // The bottom switcher shows its content child before initBottom reads the stored rows.
            bottomSwitcher.setDisplayedChild(1);
            initBottom();
        }
    }

    /**
     * Fetches the New Products products on a background thread and then builds the top slider.
     */
    class RetrieveTopTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... categoryIds) {
            try {

                retrieveTopProducts(categoryIds[0]);

            } catch (Exception e) {
                try {
                    Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + e);
                } catch (Exception e1) {
                    e1.printStackTrace();

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            topSwitcher.setDisplayedChild(1);
            // Clearing bannerCatId makes initTop take the New Products branch.
            bannerCatId = null;
            initTop();
        }
    }

    /**
     * Refresh worker: logs in again, records the session and login time in Wellenix, then
     * downloads the category tree and inserts every category into the category table.
     */
    class RetrieveMainCategoryTask1 extends AsyncTask<String, Void, ResponseData> {
        @Override
        protected ResponseData doInBackground(String... urls) {
            List<ContentValues> data = new ArrayList<ContentValues>();
            try {
                try {
                    ArrayList<String> parentIds = new ArrayList<String>();
                    ArrayList<String> subIds = new ArrayList<String>();
                    ArrayList<String> hasSubIds = new ArrayList<String>();
                    Log.d(TAG, "RetrieveMainCategoryTask1 doInBackground  ");
                    SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                    env.dotNet = true;
                    env.xsd = "http://www.w3.org/2001/XMLSchema";
                    env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
                    SoapObject request = new SoapObject("urn:Magento", "login");
                    request.addProperty("username", Constant.username);
                    request.addProperty("apiKey", Constant.apikey);
                    request.addProperty("Content-Type", "application/xml");
                    Log.d(TAG, "RetrieveMainCategoryTask1 request " + request);
                    env.setOutputSoapObject(request);
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
                    androidHttpTransport.debug = true;
                    // A failure of the login call itself is only logged, and the code goes on to
                    // read the envelope's response.
                    try {
                        androidHttpTransport.call("", env);
                    } catch (Exception ex) {
                        Log.e(TAG + " RetrieveMainCategoryTask1 : ", ex.toString());
                        ex.printStackTrace();
                    }
                    Object result = env.getResponse();
                    Log.d(TAG, "RetrieveMainCategoryTask1 result " + result);
                    Log.d(TAG, "RetrieveMainCategoryTask1 result id " + result.toString());
                    String sessionId = result.toString();
                    Wellenix.getInstance().setSessionId(sessionId);

                    Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
                    Log.d(TAG, "RetrieveMainCategoryTask1 calling tree ");
                    request = new SoapObject("urn:Magento", "catalogCategoryTree");
                    Log.d(TAG, "RetrieveMainCategoryTask1 result request " + request);
                    // The tree request carries the session id just returned by the login call.
                    request.addProperty("sessionId", sessionId);
                    env.setOutputSoapObject(request);
                    androidHttpTransport.debug = true;

                    androidHttpTransport.call("", env);
                    SoapObject response = (SoapObject) env.getResponse();
                    Log.d(TAG, "RetrieveMainCategoryTask1 catalogCategoryTree result response " + response.toString());
                    Hashtable<String, CategoryItem> list = Parser.parseCategories(response);
                    Log.d(TAG, "RetrieveMainCategoryTask1 CategoryList size " + list.size());
                    Enumeration<CategoryItem> en = list.elements();
                    while (en.hasMoreElements()) {
                        CategoryItem category = en.nextElement();
                        ContentValues values = new ContentValues();
                        Log.d("RetrieveMainCategoryTask -- ", "CategoryList category " + category);
                        if (category != null) {
                            values.put(CategoryItem.KEY_CATEGORY_ID, category.id);
                            values.put(CategoryItem.KEY_IMAGE, category.imageId);
                            values.put(CategoryItem.KEY_LEVEL, category.level);
                            values.put(CategoryItem.KEY_NAME, category.name);
                            values.put(CategoryItem.KEY_PARENTID, category.parentId);
                            values.put(CategoryItem.KEY_POSTION, category.position);
                            values.put(CategoryItem.KEY_TIME, System.currentTimeMillis());
                        }
                        if (category.id != null)
                            parentIds.add(category.id);
                        if (category.parentId != null && parentIds.contains(new String(category.parentId))
                                && !category.parentId.equals("3")) {
                            subIds.add(category.id);
                            hasSubIds.add(category.parentId);
                        }
                        data.add(values);
                        // Categories are inserted one at a time; refreshCalled emptied the table
                        // beforehand when online.
                        getContentResolver().insert(Constant.CATEGORY_CONTENT_URI, values);
                    }
                    try {
                        Parser.categoryList.clear();
                        Parser.categoryList = null;
                    } catch (Exception e) {

                    }
                    // A non-null ResponseData is the only success signal that onPostExecute
                    // checks.
                    ResponseData responseData = new ResponseData();
                    responseData.sessionId = sessionId;
                    return responseData;
                } catch (SoapFault fault) {
                    // On a SOAP fault or any other failure the progress dialog is closed and an
                    // error dialog opens, whose OK finishes the activity; the method then returns
                    // null.
                    Log.e(TAG, "" + fault.faultactor);
                    Log.e(TAG, "" + fault.faultcode);
                    Log.e(TAG, "" + fault.faultstring);
                    fault.printStackTrace();
                    hideProgress();
                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.error_in_server,HomeActivity.this);
                    newFragment.show(HomeActivity.this.getSupportFragmentManager(), "dialog");
                } catch (Exception ex) {
                    Log.e(TAG, "" + ex);
                    hideProgress();
                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.unknown_error,HomeActivity.this);
                    newFragment.show(HomeActivity.this.getSupportFragmentManager(), "dialog");
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(ResponseData data) {
            hideProgress();
            // On success a fresh HomeActivity starts without a session extra and this one
            // finishes. Since the product tables were emptied, the new instance takes the cold
            // path: it logs in, then loadData1 fetches the products again.
            if (data != null) {
                Intent i = new Intent(HomeActivity.this, HomeActivity.class);
                startActivity(i);
                finish();
            } else {
                // no_data is shown whenever doInBackground returned null.
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.no_data,HomeActivity.this);
                newFragment.show(HomeActivity.this.getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Result of the refresh task; only whether it is null is checked.
     */
    class ResponseData {
        public String sessionId;

    }

    /**
     * Pager adapter for the New Products slider. Each page shows one ProductItem from topData and,
     * unless DISABLE_TOP_SLIDER_CLICK is set, opens ProductDetailsActivityWithPager when tapped.
     */
    private class MyAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        public ImageLoader imageLoader;
        public TiltImageLoader tiltImageLoader;
        Typeface face;

        public MyAdapter() {
        	Log.d(TAG, "Home MyAdapter top ");
            this.mInflater = HomeActivity.this.getLayoutInflater();
            this.imageLoader = new ImageLoader(HomeActivity.this);
            this.tiltImageLoader = new TiltImageLoader(HomeActivity.this);
            // The font is loaded from assets each time an adapter is created.
            face = Typeface.createFromAsset(getAssets(),
                    "fonts/AllerDisplay.ttf");
            Log.d(TAG, "Home MyAdapter top constructor done ");
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            int layout = -1;
            ProductItem item = ((ProductItem) topData.get(position));
            // Layouts cycle through four designs by position: positions 0 to 5 use hori1, hori2,
            // hori3, hori4, hori1 and hori2.
            switch (position % 4) {
                case 0:
                    layout = R.layout.det_item_hori1;
                    break;
                case 1:
                    layout = R.layout.det_item_hori2;
                    break;
                case 2:
                    layout = R.layout.det_item_hori3;
                    break;
                case 3:
                    layout = R.layout.det_item_hori4;
                    break;
            }

            // A fresh view is inflated for every page rather than recycled.
            View convertView = mInflater.inflate(layout, null, false);
            ViewHolder1 holder = new ViewHolder1();
            holder.textView = (TextView) convertView.findViewById(R.id.text1);
            holder.textView1 = (TextView) convertView.findViewById(R.id.text2);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.textView.setText((item.name));
            holder.textView.setTypeface(face);
            holder.textView1.setText(item.shortDescription);

            if (item.imageId != null) {
                imageLoader.DisplayImage(item.imageId, holder.img);
            }
            final float densityMultiplier = HomeActivity.this.getResources().getDisplayMetrics().density;
            final int heightPx = (int) (150.0F * (densityMultiplier / DisplayMetrics.DENSITY_DEFAULT));
            // The page is added to the container at full width and wrapped height.
            container.addView(convertView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Registers the page with the JazzyViewPager, when the slider is one, so its
            // transition effect can find it. destroyItem uses the same test to find the view.
            if (mJazzy != null)
                mJazzy.setObjectForPosition(convertView, position);
            // The item is kept as the view's tag so the click listener can read it back.
            convertView.setTag(item);
            if (!Constant.DISABLE_TOP_SLIDER_CLICK) {
            	Log.d(TAG, "Home !Constant.DISABLE_TOP_SLIDER_CLICK " + !Constant.DISABLE_TOP_SLIDER_CLICK);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductItem itm = (ProductItem) v.getTag();
                        Intent i = new Intent(HomeActivity.this, ProductDetailsActivityWithPager.class);
                        i.putExtra("item", itm);
                        startActivity(i);
                    }
                });
            }
            // Remembers the container most recently given to this adapter.
            topContainer = container;
            return convertView;
        }

        @Override
        public int getCount() {
            // The count follows topData directly, so notifyDataSetChanged has to follow any change
            // to that list.
            return topData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Pages wrapped in an OutlineContainer are matched by their first child, the view this
            // adapter returned; any other view must be the object itself.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            } else {
                return view == obj;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // With a JazzyViewPager the view registered for the position in instantiateItem is
            // removed; otherwise the object itself is.
            if (mJazzy != null)
                container.removeView(mJazzy.findViewFromObject(position));
            else
                container.removeView((View) obj);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        protected class ViewHolder1 {
            public TextView textView;
            public TextView textView1;
            public ImageView img;
        }
    }
    
    /**
     * Pager adapter for the banner slider: each page shows one CategoryItem from topData by name
     * and image, and a tap opens that category.
     */
    private class MyCategoryBannerAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        public ImageLoader imageLoader;
        public TiltImageLoader tiltImageLoader;
        Typeface face;

        public MyCategoryBannerAdapter() {
            super();
            this.mInflater = getLayoutInflater();
            this.imageLoader = new ImageLoader(HomeActivity.this);
            this.tiltImageLoader = new TiltImageLoader(HomeActivity.this);
            face = Typeface.createFromAsset(getAssets(),
                    "fonts/AllerDisplay.ttf");
            Log.d(TAG, "Home MyCategoryBannerAdapter top constructor done ");
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            int layout = -1;
            // Every element must be a CategoryItem here, which holds after a TOP_CATEGORIES
            // delivery because it clears topData before filling it.
            CategoryItem item = ((CategoryItem) topData.get(position));
            Log.d(TAG, "Home banner MyCategoryBannerAdapter instantiateItem position " + position + "item " + item.name);
            switch (position % 4) {
                case 0:
                    layout = R.layout.det_item_hori1;
                    break;
                case 1:
                    layout = R.layout.det_item_hori2;
                    break;
                case 2:
                    layout = R.layout.det_item_hori3;
                    break;
                case 3:
                    layout = R.layout.det_item_hori4;
                    break;
            }

            View convertView = mInflater.inflate(layout, null, false);
            ViewHolder1 holder = new ViewHolder1();
            holder.textView = (TextView) convertView.findViewById(R.id.text1);
            holder.textView1 = (TextView) convertView.findViewById(R.id.text2);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            Log.d(TAG, "Home banner MyCategoryBannerAdapter instantiateItem item name " + item.name);
            Log.d(TAG, "Home banner MyCategoryBannerAdapter instantiateItem item image " + item.imageId);
            holder.textView.setText((item.name));
            holder.textView.setTypeface(face);
            if (item.imageId != null) {
                imageLoader.DisplayImage(item.imageId, holder.img);
            }
            final float densityMultiplier = getResources().getDisplayMetrics().density;
            final int heightPx = (int) (150.0F * (densityMultiplier / DisplayMetrics.DENSITY_DEFAULT));
            container.addView(convertView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Registration depends on JEZZYVIEW_CONTAINER rather than on mJazzy, matching how init
            // and initTop chose the pager for banners; destroyItem makes the same test.
            if (Constant.JEZZYVIEW_CONTAINER == 0)
            	mJazzy.setObjectForPosition(convertView, position);
            convertView.setTag(item);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A category with child categories opens CategoryListingActivity with them as
                    // isSubCat ProductItems; one without opens CategoryDetailsActivity with its
                    // stored products.
                    CategoryItem itm = (CategoryItem) v.getTag();
                    Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + "=?", new String[]{itm.id}, CategoryItem.KEY_POSTION + " ASC");
                    ArrayList<ProductItem> items = new ArrayList<ProductItem>();
                    if (c != null && c.getCount() > 0) {
                        while (c.moveToNext()) {
                            ProductItem item = new ProductItem();
                            item.isSubCat = true;
                            item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                            item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                            item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                            item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                            items.add(item);
                        }
                        Intent i = new Intent(HomeActivity.this, CategoryListingActivity.class);
                        i.putExtra("subcats", items);
                        i.putExtra("id", itm.id);
                        i.putExtra("name", itm.name);
                        startActivity(i);
                    } else {
                        // The product query runs on the UI thread through loadInBackground.
                        CursorLoader cursorLoader = new CursorLoader(
                                HomeActivity.this,
                                Constant.PRODUCT_CONTENT_URI,
                                null,                     // Projection
                                ProductItem.KEY_CATID + "=?",                     // Selection
                                new String[]{itm.id},                     // Selection Args
                                Constant.getProductSortingOrder()                          // Sort
                        );

                        ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
                        Cursor cc = cursorLoader.loadInBackground();
                        if (cc != null && cc.getCount() > 0) {
                            while (cc.moveToNext()) {
                                ProductItem item = new ProductItem();
                                item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
                                item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                                item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                                item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
                                item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
                                try {
                                    item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
                                } catch (Exception e) {
                                    item.price = 0.0;
                                    e.printStackTrace();
                                }
                                item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                                item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                                item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
                                item.sku = cc.getString(cc.getColumnIndex(ProductItem.KEY_SKU));
                                item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
                                item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
                                item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
                                item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
                                item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
                                String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
                                item.catId = s;
                                int index = catIds.indexOf(new String(s));
                                // Each product is labelled with the banner category's name.
                                item.catName = itm.name;
                                items1.add(item);
                            }

                        }
                        Intent i = new Intent(HomeActivity.this, CategoryDetailsActivity.class);
                        i.putExtra("products", items1);
                        // CategoryDetailsActivity takes the category as a ProductItem, so the
                        // banner's name and id are copied into one.
                        ProductItem pitm = new ProductItem();
                        pitm.name = itm.name;
                        pitm.productId = itm.id;
                        i.putExtra("cat", pitm);
                        startActivity(i);
                    }
                }
            });
            topContainer = container;
            return convertView;
        }

        @Override
        public int getCount() {
            return topData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            } else {
                return view == obj;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
        	// Uses the same JEZZYVIEW_CONTAINER test as instantiateItem to decide how the page
        	// view is found.
        	if(Constant.JEZZYVIEW_CONTAINER == 0)
        		container.removeView(mJazzy.findViewFromObject(position));
        	else
                container.removeView((View) obj);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        protected class ViewHolder1 {
            public TextView textView;
            public TextView textView1;
            public ImageView img;
        }
    }

    class ViewHolder {
        TextView txt1, txt2;
        ImageView img;
    }

    /**
     * Sectioned list over sectionItems and sectionHeaders. Both must be set before the adapter is attached, as
     * all three build paths do.
     */
    class BookcaseAdapter extends SectionableAdapter implements View.OnClickListener {
        ImageLoader loader;

        /**
         * The layout ids and resizeMode go to SectionableAdapter; the ImageLoader is given this
         * adapter as well as the activity.
         */
        public BookcaseAdapter(Activity activity, LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID, int resizeMode) {
            super(inflater, rowLayoutID, headerID, itemHolderID, resizeMode);
            loader = new ImageLoader(activity, this);
        }

        @Override
        public Object getItem(int position) {
            // Maps a flat position onto the rows of sectionItems by subtracting each row's length until
            // the position fits in a row. With row lengths 3, 2 and 4, position 4 skips the first
            // row (4 - 3 = 1) and returns sectionItems[1][1]. A position at or past the total of 9
            // returns null.
            for (int i = 0; i < sectionItems.length; i++) {
                if (position < sectionItems[i].length) {
                    return sectionItems[i][position];
                } else position -= sectionItems[i].length;
            }
            return null;
        }

        @Override
        protected int getDataCount() {
            // Total number of items across all sections. Example: rows of lengths 3, 2 and 4 give
            // 9.
            int total = 0;
            for (int i = 0; i < sectionItems.length; i++) {
                total += sectionItems[i].length;
            }
            return total;
        }

        @Override
        protected int getSectionsCount() {
            return sectionItems.length;
        }

        @Override
        protected int getCountInSection(int index) {
            return sectionItems[index].length;
        }

        @Override
        protected int getTypeFor(int position) {
            // Returns the section that holds a flat position. With row lengths 3, 2 and 4,
            // position 4 passes the first row (running total 3) and falls in section 1 since 4 <
            // 5; position 9 or more gives -1.
            int runningTotal = 0;
            for (int i = 0; i < sectionItems.length; i++) {
                int sectionCount = sectionItems[i].length;
                if (position < runningTotal + sectionCount) {
                    return i;
                } else runningTotal += sectionCount;
            }
            return -1;
        }

        @Override
        protected String getHeaderForSection(int section) {
            // Headers come from sectionHeaders, in the same alphabetical order as the sectionItems rows.
            return sectionHeaders[section];
        }

        @Override
        protected void bindView(View convertView, int position) {
            // Binds the item found by getItem: name, short description and image, with this
            // adapter as the row's click handler and the item as its tag.
            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            TextView txt1 = (TextView) convertView.findViewById(R.id.text1);
            TextView txt2 = (TextView) convertView.findViewById(R.id.text2);
            ProductItem itm = (ProductItem) getItem(position);
            txt1.setText(itm.name);
            txt2.setText(itm.shortDescription);
            if (itm.imageId != null)
                loader.DisplayImage(itm.imageId, img);
            convertView.setOnClickListener(this);
            convertView.setTag(itm);
        }


        @Override
        public void onClick(View v) {
            ProductItem itm = (ProductItem) v.getTag();
            // Sub-category items carry a category id in productId. With child categories the
            // listing screen opens; without, the category's products are read on the UI thread and
            // CategoryDetailsActivity opens. Any other item is a product and opens the detail
            // pager.
            if (itm.isSubCat) {
                Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + "=?", new String[]{itm.productId}, CategoryItem.KEY_POSTION + " ASC");
                ArrayList<ProductItem> items = new ArrayList<ProductItem>();
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        ProductItem item = new ProductItem();
                        item.isSubCat = true;
                        item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                        item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                        item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                        item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                        items.add(item);
                    }
                    Intent i = new Intent(HomeActivity.this, CategoryListingActivity.class);
                    i.putExtra("subcats", items);
                    i.putExtra("id", itm.productId);
                    i.putExtra("name", itm.name);
                    startActivity(i);
                } else {
                    CursorLoader cursorLoader = new CursorLoader(
                            HomeActivity.this,
                            Constant.PRODUCT_CONTENT_URI,
                            null,                     // Projection
                            ProductItem.KEY_CATID + "=?",                     // Selection
                            new String[]{itm.productId},                     // Selection Args
                            Constant.getProductSortingOrder()                          // Sort
                    );

                    ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
                    Cursor cc = cursorLoader.loadInBackground();
                    if (cc != null && cc.getCount() > 0) {
                        while (cc.moveToNext()) {
                            ProductItem item = new ProductItem();
                            item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
                            item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                            item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                            item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
                            item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
                            try {
                                item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
                            } catch (Exception e) {
                                item.price = 0.0;
                                e.printStackTrace();
                            }
                            item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                            item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                            item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
                            item.sku = cc.getString(cc.getColumnIndex(ProductItem.KEY_SKU));
                            item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
                            item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
                            item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
                            item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
                            item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
                            String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
                            item.catId = s;
                            int index = catIds.indexOf(new String(s));
                            // Products take the clicked item's catName.
                            item.catName = itm.catName;
                            items1.add(item);
                        }

                    }
                    Intent i = new Intent(HomeActivity.this, CategoryDetailsActivity.class);
                    i.putExtra("products", items1);
                    // The clicked item itself is passed as the category.
                    i.putExtra("cat", itm);
                    startActivity(i);
                }
            } else {
                Intent i = new Intent(HomeActivity.this, ProductDetailsActivityWithPager.class);
                i.putExtra("item", itm);
                startActivity(i);
            }
        }

        @Override
        protected void onHeaderClick(String categoryName) {
            // Finds the header's category by name, taking the first row in position order, then
            // opens it the same way as a tap on a sub-category item.
            ProductItem category = null;
            Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_NAME + "=?", new String[]{categoryName}, CategoryItem.KEY_POSTION + " ASC");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                category = new ProductItem();
                category.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                category.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                category.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                category.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                c.close();
            }

            if (category.productId != null) {
                c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + "=?", new String[]{category.productId}, CategoryItem.KEY_POSTION + " ASC");
                ArrayList<ProductItem> items = new ArrayList<ProductItem>();
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        ProductItem item = new ProductItem();
                        item.isSubCat = true;
                        item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
                        item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
                        item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
                        item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
                        items.add(item);
                    }
                    Intent i = new Intent(HomeActivity.this, CategoryListingActivity.class);
                    i.putExtra("subcats", items);
                    i.putExtra("id", category.productId);
                    i.putExtra("name", category.name);
                    startActivity(i);
                } else {
                    CursorLoader cursorLoader = new CursorLoader(
                            HomeActivity.this,
                            Constant.PRODUCT_CONTENT_URI,
                            null,                     // Projection
                            ProductItem.KEY_CATID + "=?",                     // Selection
                            new String[]{category.productId},                     // Selection Args
                            Constant.getProductSortingOrder()                          // Sort
                    );

                    ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
                    Cursor cc = cursorLoader.loadInBackground();
                    if (cc != null && cc.getCount() > 0) {
                        while (cc.moveToNext()) {
                            ProductItem item = new ProductItem();
                            item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
                            item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
                            item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
                            item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
                            item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
                            try {
                                item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
                            } catch (Exception e) {
                                item.price = 0.0;
                                e.printStackTrace();
                            }
                            item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
                            item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
                            item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
                            item.sku = cc.getString(cc.getColumnIndex(ProductItem.KEY_SKU));
                            item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
                            item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
                            item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
                            item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
                            item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
                            // Products opened from a header carry no catName.
                            item.catId = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
                            items1.add(item);
                        }

                    }
                    Intent i = new Intent(HomeActivity.this, CategoryDetailsActivity.class);
                    i.putExtra("products", items1);
                    i.putExtra("cat", category);
                    startActivity(i);
                }
            }
        }
    }
}
