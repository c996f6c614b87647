/*
 * Checks the launch-to-resume path under Robolectric. The app's launcher intent must target
 * MainActivity, and its list must show two books. The test then opens book 2, moves to chapter 2
 * through the drawer's table of contents and scrolls it. A second tap on the same book must start
 * PageActivity at that chapter and scroll. It borrows open and next from PageActivityTest, so the
 * page-loading waits behave as in those tests.
 */
package hu.fenraro.sherlockholmes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsBooksAndResumesTheTappedBookWhereItWasLeft() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setContentView(bookList) makes the list the single child of the content frame.
        ListView books = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, books.getAdapter().getCount());
        assertEquals("The Harbour Lantern", books.getAdapter().getItem(1));

        // Read book 2: open it, go to chapter 2 through the contents, scroll down and leave.
        shadowOf(books).performItemClick(1);
        ActivityController<PageActivity> first = PageActivityTest.open(new Intent(shadowOf(main).getNextStartedActivity()));
        // Row 1 of navList is chapter 2, and tapping it starts a new PageActivity, which next then
        // picks up.
        shadowOf((ListView) first.get().findViewById(R.id.navList)).performItemClick(1);
        first.pause();
        ActivityController<PageActivity> second = PageActivityTest.open(PageActivityTest.next(first.get()));
        second.get().mScrollView.scrollTo(0, 100);
        second.pause();

        // Tapping the same row again must build its extras from whatever chapter 2's page left
        // stored, so pos 2 and scroll 100 are expected rather than the defaults 1 and 0.
        shadowOf(books).performItemClick(1);
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(2, resume.getIntExtra("bookNum", 0));
        assertEquals(2, resume.getIntExtra("pos", 0));
        PageActivity resumed = PageActivityTest.open(resume).get();
        // The subtitle reads position over chapter count, so "2/2" means the last chapter of book
        // 2.
        assertEquals("2/2", resumed.getSupportActionBar().getSubtitle().toString());
        assertEquals(100, resumed.mScrollView.getScrollY());
    }
}
