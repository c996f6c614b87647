/*
 * Robolectric tests for PageActivity, fed the same intents that MainActivity sends. tapBook
 * captures that intent, open builds the page and waits for its chapter, next copies whatever the
 * page started, swipe and fling synthesize touches, and isLight reads the resolved theme. The
 * tests cover the rendered text, page turns by fling and by the table of contents, font size, the
 * light/dark switch, the end-of-page hint, recreation and the ad banner. MainActivity's statics
 * carry over between activities within a test, so some tests reset them by hand to act like a
 * fresh process.
 */
package hu.fenraro.sherlockholmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

    /** Taps book n in the launcher's list and returns the intent that MainActivity sends. */
    static Intent tapBook(int n) {
        // Each call builds a fresh launcher, so the extras come from the current statics and
        // stored bookmarks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView books = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // n is one-based and list rows are zero-based, so tapBook(1) clicks row 0.
        shadowOf(books).performItemClick(n - 1);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the page that the intent asks for and lets its chapter load. */
    static ActivityController<PageActivity> open(Intent intent) throws InterruptedException {
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class, intent).setup();
        load(page.get());
        return page;
    }

    /** Runs the main looper until the background task has shown the chapter. */
    static void load(PageActivity page) throws InterruptedException {
        // Each round sleeps 10 ms of real time so the background work can run, then idles the main
        // looper 10 ms so its result is delivered. At most 200 rounds gives about 2 s of wall
        // time. If the text never leaves "loading...", the loop simply ends and the following
        // assertions fail.
        for (int i = 0; i < 200 && "loading...".equals(page.txtView.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The extra 100 ms of looper time runs anything the shown chapter posted after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Intent next(PageActivity page) {
        Intent started = shadowOf(page).getNextStartedActivity();
        // Null means the page started nothing, which several tests assert. Otherwise a separate
        // copy of the recorded Intent is returned.
        return started == null ? null : new Intent(started);
    }

    static void fling(PageActivity page, float fromX, float toX) {
        // 50 ms from down to up makes the move fast enough to read as a fling.
        swipe(page, fromX, toX, 50);
    }

    /** Moves a finger from fromX to toX in four steps, lifting it millis after it went down. */
    static void swipe(PageActivity page, float fromX, float toX, long millis) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            // For fromX 260 and toX 60 the moves land at 210, 160, 110 and 60. With millis 50
            // their times are 10, 20, 30 and 40 ms, and the up follows at 50 ms.
            float x = fromX + (toX - fromX) * i / 4;
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 5, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    static boolean isLight(PageActivity page) {
        TypedValue value = new TypedValue();
        page.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        // A true boolean attribute resolves to nonzero data.
        return value.data != 0;
    }

    @Test
    public void readsChapterAsFormattedText() throws InterruptedException {
        ActivityController<PageActivity> controller =
                Robolectric.buildActivity(PageActivity.class, tapBook(1).putExtra("pos", 2)).create();
        PageActivity page = controller.get();
        assertEquals("loading...", page.txtView.getText().toString());
        controller.start().postCreate(null).resume().visible();
        load(page);
        String text = page.txtView.getText().toString();
        assertTrue(text, text.startsWith("The Dust on the Shelf"));
        assertTrue(text.contains("for the year 1894, stood upside down"));
        // No '<' anywhere shows the chapter's markup was rendered, not shown raw.
        assertFalse(text.contains("<"));
        assertEquals("The Silent Clock", page.getSupportActionBar().getTitle().toString());
        assertEquals("2/3", page.getSupportActionBar().getSubtitle().toString());
        ListView toc = page.findViewById(R.id.navList);
        assertEquals(3, toc.getAdapter().getCount());
        assertEquals("3. Midnight Strikes", toc.getAdapter().getItem(2));
    }

    @Test
    public void leftwardFlingTurnsToTheNextChapterAtTheTop() throws InterruptedException {
        // sY 150 is passed in, yet the next chapter must open at scroll 0.
        PageActivity page = open(tapBook(1).putExtra("sY", 150)).get();
        fling(page, 260, 60);
        assertOpensAtTheTop(page, 2);
    }

    @Test
    public void flingBeforeTheFirstChapterOrWithTheDrawerOpenTurnsNoPage() throws InterruptedException {
        PageActivity page = open(tapBook(1)).get();
        ((DrawerLayout) page.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        fling(page, 260, 60);
        assertFalse(page.isFinishing());
        assertNull(next(page));

        page = open(tapBook(1)).get();
        // A rightward fling on chapter 1 finishes the page but starts nothing, since there is no
        // earlier chapter.
        fling(page, 60, 260);
        assertTrue(page.isFinishing());
        assertNull(next(page));

        // The drawer is pulled a little from its edge and slides back shut: pages turn again.
        page = open(tapBook(1)).get();
        DrawerLayout drawer = page.findViewById(R.id.drawer_layout);
        // A slow 1 s drag from x 2 to 50 pulls the drawer from its edge. The loop then gives it
        // 100 × 20 ms = 2 s of looper time, and computeScroll lets it settle shut.
        swipe(page, 2, 50, 1000);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        fling(page, 260, 60);
        assertEquals(2, next(page).getIntExtra("pos", 0));
    }

    @Test
    public void tableOfContentsOpensChapterAtTheTop() throws InterruptedException {
        PageActivity page = open(tapBook(1).putExtra("sY", 150)).get();
        // Row 2 is chapter 3.
        shadowOf((ListView) page.findViewById(R.id.navList)).performItemClick(2);
        assertOpensAtTheTop(page, 3);
    }

    private static void assertOpensAtTheTop(PageActivity page, int pos) {
        assertTrue(page.isFinishing());
        Intent started = next(page);
        assertEquals(pos, started.getIntExtra("pos", 0));
        // The default -1 makes a missing sY fail instead of passing as 0.
        assertEquals(0, started.getIntExtra("sY", -1));
    }

    @Test
    public void fontSizeIsKeptForLaterPages() throws InterruptedException {
        ActivityController<PageActivity> controller = open(tapBook(1));
        float sp = controller.get().getResources().getDisplayMetrics().scaledDensity;
        // Menu item 9 must raise the text from the default 14 sp to 18 sp.
        shadowOf(controller.get()).clickMenuItem(9);
        assertEquals(18 * sp, controller.get().txtView.getTextSize(), 0.01);
        controller.pause();
        // With the static back at 14, the second page can only reach 18 sp from something other
        // than MainActivity.fontSize.
        MainActivity.fontSize = 14;
        assertEquals(18 * sp, open(tapBook(1).putExtra("pos", 2)).get().txtView.getTextSize(), 0.01);
    }

    @Test
    public void lightDarkReopensTheSameChapterAndScroll() throws InterruptedException {
        ActivityController<PageActivity> controller = open(tapBook(1));
        PageActivity page = controller.get();
        assertFalse(isLight(page));
        page.mScrollView.scrollTo(0, 150);
        // Menu item 3 sets the light theme and restarts the page on the same chapter and scroll.
        shadowOf(page).clickMenuItem(3);
        assertEquals(R.style.Theme_AppCompat_Light, MainActivity.THEME);
        Intent again = next(page);
        assertEquals(1, again.getIntExtra("pos", 0));
        assertEquals(150, again.getIntExtra("sY", -1));
        controller.pause();
        PageActivity light = open(again).get();
        assertTrue(isLight(light));
        assertEquals(150, light.mScrollView.getScrollY());
    }

    @Test
    public void storedThemeIsUsedByTheFirstPageAfterRestart() throws InterruptedException {
        // commit writes at once, so the value is stored before the page opens. Setting THEME back
        // to dark means the light theme can only come from the stored "theme" key.
        RuntimeEnvironment.getApplication().getSharedPreferences("bookmark", Context.MODE_PRIVATE).edit()
                .putInt("theme", R.style.Theme_AppCompat_Light).commit();
        MainActivity.THEME = R.style.Theme_AppCompat;
        PageActivity page = open(tapBook(1)).get();
        assertTrue(isLight(page));
        // The light theme also gives the drawer list this translucent background.
        assertEquals(0xccffffff, ((ColorDrawable) page.findViewById(R.id.navList).getBackground()).getColor());
    }

    @Test
    public void endOfPageHintShowsNearTheEndOnly() throws InterruptedException {
        PageActivity page = open(tapBook(1)).get();
        View hint = page.findViewById(R.id.page_end_img);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, 160, 200, 0));
        // ScrollView clamps scrollTo to its content, so 100000 lands at the bottom whatever the
        // chapter's height.
        page.mScrollView.scrollTo(0, 100000);
        // The scroll-changed listeners are dispatched by hand through the view tree observer, and
        // only then can the hint's visibility change.
        ReflectionHelpers.callInstanceMethod(page.mScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.VISIBLE, hint.getVisibility());
        page.mScrollView.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(page.mScrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    @Test
    public void recreateKeepsTheScrollAndTheBookOfTheBookmark() throws InterruptedException {
        ActivityController<PageActivity> controller = open(tapBook(2).putExtra("pos", 2));
        controller.get().mScrollView.scrollTo(0, 100);
        MainActivity.booknum = 1; // as in a new process, after the system killed the app
        // Recreation must restore scroll 100 even though booknum no longer matches the open book.
        controller.recreate();
        load(controller.get());
        assertEquals(100, controller.get().mScrollView.getScrollY());
        controller.pause();
        // Book 1 still opens at chapter 1, so the bookmark written on pause went to the book in
        // the page's intent, not to MainActivity.booknum.
        assertEquals(1, tapBook(1).getIntExtra("pos", 0));
    }

    @Test
    public void adBannerIsHiddenWithoutNetwork() throws InterruptedException {
        assertEquals(View.VISIBLE, open(tapBook(1)).get().findViewById(R.id.adView).getVisibility());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next page's ad view must be GONE rather than VISIBLE as in
        // the first open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open(tapBook(1)).get().findViewById(R.id.adView).getVisibility());
    }
}
