/*
 * Shows one chapter of a book as HTML read from the app's assets, and changes chapter by finishing
 * itself and starting a new copy from the same intent with new extras. onCreate reads the theme
 * and font size from the "bookmark" preferences and the book, chapter and scroll offsets from the
 * intent. It then defers LoadChapterTask, which reads the asset on a background thread and shows
 * the parsed text scrolled to sX/sY. Flings call lapozas, the drawer's chapter list calls
 * goto_fejezet, and the theme item calls restartActivity. onPause writes the chapter, scroll
 * offsets, font size and theme back to the same preferences that onCreate reads.
 */
package hu.fenraro.sherlockholmes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

public class PageActivity extends AppCompatActivity {
    public TextView txtView;
    /**
     * 1-based chapter number, used in the asset file name, the subtitle and the bookmark; drawer
     * rows are 0-based and are shifted by one before they reach it.
     */
    public int pos;
    private ActionBarDrawerToggle mDrawerToggle;
    public int irany = 1;
    int imageNumber = 1;
    /**
     * Set by the drawer toggle's callbacks; onFling ignores every fling while this is true.
     */
    private boolean drawerOpen = false;
    private GestureDetector mGesture;

    private Toolbar mToolbar;

    /**
     * Number of chapters; onCreate replaces the intent value with the length of the chapter-title
     * array, so the array decides the upper bound lapozas checks.
     */
    public int hossz;

    private ListView mDrawerList;
    public ScrollView mScrollView;

    public static final String Title = "";


    private ArrayAdapter<String> mAdapter;

    // Google.ads
    private AdView adView;
    private View swipeimage;

    /**
     * Chosen by the "bookNum" extra; picks both the "book<n>" title array and the "book<n>" asset
     * folder.
     */
    private int booknum;
    private String konyvem;

    /**
     * Chapter titles in chapter order, so row i of the drawer is chapter i + 1.
     */
    String[] Tartalomjegyzek;
    private String fejezet;

    /**
     * Static, so the values outlive this instance and can be read by the instance that replaces
     * it; both the intent extras and onRestoreInstanceState write them.
     */
    public static int sX, sY;
    public int[] scrollPos;


    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including the one that follows the finish() in the chapter-changing
        // methods, so the chapter and scroll offsets are stored whenever this screen is left.
        add_bookmark(pos);
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing animation with the zoom exit; lapozas, restartActivity and
        // goto_fejezet override it again after calling finish().
        overridePendingTransition(0, R.anim.zoom_exit);

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView, or the views are inflated
        // with the old theme. The light/dark toggle restarts the activity so that this line
        // applies the new value, which onPause has stored.
        //Preferenciak behozasa
        SharedPreferences bm = getSharedPreferences("bookmark", MODE_PRIVATE);
        // With no stored value, the dark AppCompat theme and size 14 are used.
        MainActivity.THEME = bm.getInt("theme", R.style.Theme_AppCompat);
        MainActivity.fontSize = bm.getInt("fontsize", 14);
        setTheme(MainActivity.THEME);
        super.onCreate(savedInstanceState);
        final ScrollView scrollView;



        this.setContentView(R.layout.page);
        scrollView = findViewById(R.id.scroll);

        this.swipeimage = this.findViewById(R.id.page_end_img);
        this.swipeimage.setVisibility(View.INVISIBLE);

        this.mGesture = new GestureDetector(this, mOnGesture);

        Intent i = getIntent();
        irany = i.getIntExtra("irany", 1);

        // Both default to 0, so an intent without them opens the chapter at the top.
        sX = i.getIntExtra("sX", 0);
        sY = i.getIntExtra("sY", 0);

        txtView = findViewById(R.id.text);
        mScrollView = findViewById(R.id.scroll);

        txtView.setTextSize(MainActivity.fontSize);

        // Defaults to chapter 1 and book 1 when the extras are absent.
        this.pos = i.getIntExtra("pos", 1);
        this.booknum = i.getIntExtra("bookNum", 1);
        hossz = i.getIntExtra("hossz", 1);

        setTitle(MainActivity.Booktitle);
        // The bookmark key comes from the "bookNum" extra, which outlives MainActivity's fields.
        konyvem = MainActivity.nyelv + booknum;

        // getIdentifier returns 0 when no "book<n>" array exists, and getStringArray(0) then
        // throws Resources.NotFoundException, so booknum must match a defined array.
        int bookarrayId = getResources().getIdentifier("book" + booknum, "array", getPackageName());
        this.Tartalomjegyzek = getResources().getStringArray(bookarrayId);
        this.hossz = Tartalomjegyzek.length;
        // For chapter 3 of a 12-entry array the subtitle reads "3/12".
        getSupportActionBar().setSubtitle(pos + "/" + hossz);

        // For booknum 2 and pos 3 the asset path ends in "book2/3.html", relative to the assets
        // root.
        this.fejezet = MainActivity.locFolder + "book" + booknum + "/" + pos + ".html";

        txtView.setText("loading...");
        Handler mHandler = new Handler();

        // Posting the load defers it until after onCreate has returned, so the "loading..." text
        // is set before any chapter text replaces it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        }, 10);


        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The last child of the ScrollView holds the content, so its bottom is the full
                // scrollable height.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                // For a content bottom of 2000, a view height of 800 and scrollY 1195, diff is 5,
                // so the end image shows; at scrollY 1100 diff is 100 and it is hidden.
                if (diff < 10) {
                    swipeimage.setVisibility(View.VISIBLE);
                } else {
                    swipeimage.setVisibility(View.INVISIBLE);
                }

            }
        };

        // The scroll listener is attached only on the first touch, so the end image stays hidden
        // until the user touches the text.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewTreeObserver vto = scrollView.getViewTreeObserver();
                // Removing before adding keeps one copy of the listener however many touches
                // arrive.
                vto.removeOnScrollChangedListener(onScrollChangedListener);
                vto.addOnScrollChangedListener(onScrollChangedListener);
                // Returning false leaves the touch to the ScrollView, so scrolling still works.
                return false;
            }
        });

        mDrawerList = findViewById(R.id.navList);

        if (MainActivity.THEME == R.style.Theme_AppCompat) {
            // The colour strings carry an alpha prefix, so the list is partly see-through over the
            // text.
            mDrawerList.setBackgroundColor(Color.parseColor("#cc333333"));
        } else {
            mDrawerList.setBackgroundColor(Color.parseColor("#ccffffff"));
        }


        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerOpen = true;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The drawer counts as open while any of it shows, so a fling while dragging it
                // never turns the page, and a drawer that slides back shut frees the flings again.
                super.onDrawerSlide(drawerView, slideOffset);
                drawerOpen = slideOffset > 0;
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Needs Tartalomjegyzek, so it must stay after the title array is loaded.
        addDrawerItems();


        // Google.ads
        this.adView = this.findViewById(R.id.adView);
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // Ads are requested only with a connected network; otherwise the ad view is removed from
        // layout with GONE.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            this.adView.loadAd(adRequest);

        } else {
            this.adView.setVisibility(View.GONE);
        }

    }

    private void addDrawerItems() {
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.Tartalomjegyzek);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the first row opens chapter 1.
                goto_fejezet(position + 1);
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can adjust its indicator to the new configuration.
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity's state is restored, so the indicator matches whether the
        // drawer is open.
        this.mDrawerToggle.syncState();
    }

    /**
     * Each call starts a new task; onCreate calls it once per instance.
     */
    private Runnable startLoading() {
        LoadChapterTask loadChapterTask = new LoadChapterTask();
        loadChapterTask.execute();

        return null;
    }

    private class LoadChapterTask extends AsyncTask<String, Void, String> {

        private String text;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // fejezet was built in onCreate before the task was posted, so it is always set
                // here; a missing file ends in a RuntimeException wrapping the IOException.
                InputStream is = getAssets().open(fejezet);

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                // The bytes are decoded with the platform default charset.
                text = new String(buffer);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            return text;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the HTML is parsed and set on the view there.
            txtView.setText(Html.fromHtml(result));

            // Posting waits for the new text to be laid out, so the scroll offset can reach beyond
            // the old "loading..." height.
            mScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(sX, sY);

                }
            });

            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();


            if (activeNetwork != null && activeNetwork.isConnected()) {
                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);

            } else {

                adView.setVisibility(View.GONE);
            }
        }

    }


    private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // The detector is fed directly by dispatchTouchEvent, so flings are still reported
            // even though this returns false.
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (!drawerOpen) {

                // Only flings faster sideways than up or down count. With velocityX 2500 and
                // velocityY 800, lapozas(-1) runs; with velocityX -2500, lapozas(1). Speeds
                // between -2000 and 2000 px/s do nothing.
                if ((Math.abs(velocityX) > Math.abs(velocityY))) {
                    if (velocityX > 2000) {
                        lapozas(-1);
                    } else if (velocityX < -2000) {
                        lapozas(1);
                    }

                }
            }


            return false;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return false;
        }
    };

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {

        // Views get the event first and the detector then sees every event, even ones the
        // ScrollView consumed; the detector's result is what this method returns.
        super.dispatchTouchEvent(ev);
        return this.mGesture.onTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Id 0 is the settings submenu itself; items 7 to 10 set the font size and item 3 toggles
        // the theme, matching the cases in onOptionsItemSelected.
        SubMenu sub1 = menu.addSubMenu(Menu.FIRST, 0, Menu.NONE, "");
        sub1.setIcon(R.drawable.ic_settings);
        sub1.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        sub1.add(Menu.FIRST, 7, Menu.NONE, "s").setIcon(R.drawable.ic_format_size_white_24dp);
        sub1.add(Menu.FIRST, 8, Menu.NONE, "m");
        sub1.add(Menu.FIRST, 9, Menu.NONE, "L");
        sub1.add(Menu.FIRST, 10, Menu.NONE, "XL");

        sub1.add(Menu.NONE, 3, Menu.NONE, "light/dark").setIcon(R.drawable.icon_day).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case 5:
            // The settings submenu's own id and id 5 only report the item as handled.
            case 0:
                break;

            case 11:
                lapozas(-1);
                break;
            case 12:
                lapozas(1);
                break;

            case 6:
                MainActivity.fontSize = 10;
                txtView.setTextSize(MainActivity.fontSize);

            case 7:
                // The new size is kept in the static field and written to preferences by the next
                // onPause, so other pages pick it up after that.
                MainActivity.fontSize = 14;
                txtView.setTextSize(MainActivity.fontSize);
                break;

            case 8:
                MainActivity.fontSize = 16;
                txtView.setTextSize(MainActivity.fontSize);
                break;
            case 9:
                MainActivity.fontSize = 18;
                txtView.setTextSize(MainActivity.fontSize);
                break;
            case 10:
                MainActivity.fontSize = 22;
                txtView.setTextSize(MainActivity.fontSize);
                break;

            case 3:
                // Any theme other than the light one, including the default, switches to light.
                if (MainActivity.THEME == R.style.Theme_AppCompat_Light) {
                    MainActivity.THEME = R.style.Theme_AppCompat;
                    mDrawerList.setBackgroundColor(Color.parseColor("#cc333333"));
                } else {
                    MainActivity.THEME = R.style.Theme_AppCompat_Light;
                    mDrawerList.setBackgroundColor(Color.parseColor("#ccffffff"));
                }

                restartActivity();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

	/**
	 * Reuses the current intent, so bookNum and the other extras carry over; only pos, irany and
	 * the scroll offsets are replaced. The no-animation flag and overridePendingTransition(0, 0)
	 * make the swap to the new instance show no transition.
	 */
	private void restartActivity() {

        // Captured before finish() so the new instance reopens the chapter at the same place.
        sX = mScrollView.getScrollX();
        sY = mScrollView.getScrollY();
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		PageActivity.this.finish();

        irany = 0;
        intent.putExtra("irany", irany);
        PageActivity.this.overridePendingTransition(0, 0);

        intent.putExtra("pos", pos);
        intent.putExtra("sX", sX);
        intent.putExtra("sY", sY);

        PageActivity.this.startActivity(intent);
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(sX, sY);

            }
        });
	}

    /**
     * richtung is +1 or -1. The instance is finished first in every case; at chapter 1 with -1, or
     * at the last chapter with +1, no new page starts and the zoom exit shows whatever activity
     * lies beneath.
     */
    private void lapozas(final int richtung) {
        PageActivity.this.finish();

        if ((this.pos + richtung) < 1 || (this.pos + richtung) > this.hossz) {
            PageActivity.this.overridePendingTransition(0, R.anim.zoom_exit);
            return;
        }

        this.pos = this.pos + richtung;

        Intent intent = getIntent();
        intent.putExtra("pos", this.pos);
        // A new chapter always starts at the top.
        intent.putExtra("sX", 0);
        intent.putExtra("sY", 0);

        irany = richtung;
        intent.putExtra("title", this.pos + "/" + this.hossz);
        intent.putExtra("irany", irany);

        // Forward moves slide in from one side and backward moves from the other, chosen by the
        // sign of richtung.
        if (richtung > 0) {
            PageActivity.this.overridePendingTransition(R.anim.push_left_in,
                    R.anim.push_left_out);
        } else {
            PageActivity.this.overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        PageActivity.this.startActivity(intent);
    }

	/**
	 * The parameter is the 1-based chapter and hides the pos field; the field keeps the old value,
	 * which onPause still stores.
	 */
	private void goto_fejezet(int pos) {

		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		PageActivity.this.finish();

        irany = 0;
        intent.putExtra("irany", irany);
        PageActivity.this.overridePendingTransition(0, 0);
        intent.putExtra("pos", pos);
        intent.putExtra("sX", 0);
        intent.putExtra("sY", 0);

		PageActivity.this.startActivity(intent);
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(sX, sY);

            }
        });


	}

    /**
     * Keys for the chapter and scroll offsets carry konyvem, so each language and book keeps its
     * own bookmark, while fontsize and theme are shared by all books. commit() writes
     * synchronously before returning.
     */
    public void add_bookmark(int fejezet) {
        SharedPreferences settings = getSharedPreferences("bookmark", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("bookmark" + konyvem, fejezet);
        editor.putInt("fontsize", MainActivity.fontSize);
        editor.putInt("theme", MainActivity.THEME);
        editor.putInt("scrollmarkX" + konyvem, mScrollView.getScrollX());
        editor.putInt("scrollmarkY" + konyvem, mScrollView.getScrollY());

        editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an {x, y} pair, which onRestoreInstanceState reads back under the same key.
        int[] position = new int[]{mScrollView.getScrollX(), mScrollView.getScrollY()};
        outState.putIntArray("ARTICLE_SCROLL_POSITION", position);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final int[] position = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        if (position != null) {
            // onPostExecute scrolls to sX/sY once the chapter is laid out.
            sX = position[0];
            sY = position[1];
        }
    }
}
