/*
 * Each test creates users with MainActivityTest.user, opens the main activity's tab at index 2
 * through usersTab, and checks that tab's RecyclerView rows by their shown name. Test data goes
 * into the database replacement through TestSupport.write, which idles the main looper for 50 ms
 * after each write so the value is in place before the next step. Privacy settings, blocks and
 * contacts are written before the tab opens. Online times are written after it opens, so the shown
 * list receives them as updates.
 */
package me.melvovio.gh_hookup;

import static me.melvovio.gh_hookup.MainActivityTest.shownResource;
import static me.melvovio.gh_hookup.MainActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import me.melvovio.gh_hookup.ui.users.UserModelListFragment;
import me.melvovio.gh_hookup.util.model.UserModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the Users tab lists every other user, showing online, about and picture as their privacy allows. */
@RunWith(RobolectricTestRunner.class)
public class UserModelListFragmentTest {

    /**
     * JUnit runs this after every test; all four tests start the main activity through usersTab.
     */
    @After
    public void tearDown() {
        MainActivityTest.closeMain();
    }

    /** Opens the Users tab; the listed people then report having been online the given ms ago. */
    static RecyclerView usersTab(String[] uids, long[] ago) {
        MainActivity main = MainActivityTest.startMain();
        MainActivityTest.showTab(main, 2);
        // Each listed user's online value is the current time minus ago[i] ms. In the first test,
        // Bob's 0 gives a time of now and Cid's 25000 gives a time 25 s old; that is what
        // separates the shown dot from the hidden one.
        for (int i = 0; i < uids.length; i++) TestSupport.write("users/" + uids[i] + "/online", System.currentTimeMillis() - ago[i]);
        // 300 ms of app time lets the tab apply the online updates before the list is read.
        TestSupport.idle(300);
        return MainActivityTest.list(main, UserModelListFragment.class);
    }

    static View row(RecyclerView list, String name) {
        // Only rows the RecyclerView has laid out as children are searched, so a user scrolled out
        // of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text_user_name);
            if (name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        // Failing here, rather than returning null, makes a missing user fail the test with that
        // user's name.
        throw new AssertionError(name + " not listed");
    }

    static boolean shown(View row, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsOthersWithOnlineDotAndAboutAndOpensChatOrProfile() {
        String bob = user("+15550102", "Bob", "", "bob about", 1);
        String cid = user("+15550103", "Cid", "", "", 1);
        user("+15550101", "Ann", "", "", 1);
        RecyclerView list = usersTab(new String[]{bob, cid}, new long[]{0, 25000});
        MainActivity main = (MainActivity) list.getContext();

        // Three users exist, so an expected count of 2 means Ann is the one left out of the list.
        assertEquals(2, list.getAdapter().getItemCount());
        View bobRow = row(list, "Bob"), cidRow = row(list, "Cid");
        assertEquals(true, shown(bobRow, R.id.image_online));
        assertEquals(false, shown(cidRow, R.id.image_online));
        assertEquals("bob about", ((TextView) bobRow.findViewById(R.id.text_user_about)).getText().toString());
        assertEquals(false, shown(cidRow, R.id.text_user_about));

        bobRow.performClick();
        // A row click must start an activity for a result with request code 8946 carrying Bob's
        // uid as DATA_USER_ID. A click on the picture instead starts ProfileDialogActivity for the
        // same uid.
        assertEquals(8946, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(bob, shadowOf(main).getNextStartedActivity().getStringExtra("DATA_USER_ID"));
        bobRow.findViewById(R.id.image_user).performClick();
        android.content.Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileDialogActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getStringExtra("DATA_USER_ID"));
    }

    @Test
    public void privacyFiltersAndBlockingHideOnlineAboutAndPicture() throws IOException {
        String photo = MainActivityTest.png("p.png").getPath();
        String bob = user("+15550102", "Bob", "", "bob about", 1);
        String cid = user("+15550103", "Cid", photo, "cid about", 1);
        String dan = user("+15550104", "Dan", photo, "dan about", 1);
        String eve = user("+15550105", "Eve", "", "eve about", 1);
        String ann = user("+15550101", "Ann", "", "", 1);
        // The settings below only decide the asserted results if Ann is the viewer. Bob's about
        // uses EXCEPT with Ann listed, so it is hidden. Cid's about uses ONLY with Ann listed, so
        // it is shown, while Cid's online uses ONLY with just Bob, so the dot is hidden. Dan has
        // blocked Ann, so his about, dot and picture are all withheld. Eve's about uses CONTACTS
        // with Ann among her contacts, so it is shown.
        TestSupport.write("user_settings/" + bob + "/show_about_filter", "EXCEPT");
        TestSupport.write("user_settings/" + bob + "/show_about_list", Collections.singletonList(ann));
        TestSupport.write("user_settings/" + cid + "/show_about_filter", "ONLY");
        TestSupport.write("user_settings/" + cid + "/show_about_list", Arrays.asList(bob, ann));
        TestSupport.write("user_settings/" + cid + "/show_online_filter", "ONLY");
        TestSupport.write("user_settings/" + cid + "/show_online_list", Collections.singletonList(bob));
        TestSupport.write("blocked_users/" + dan + "/" + ann, true);
        TestSupport.write("user_settings/" + eve + "/show_about_filter", "CONTACTS");
        TestSupport.write("contacts/" + eve + "/" + ann, true);
        // new long[4] is all zeros, so all four users report being online now; any hidden dot
        // comes from settings or blocking alone.
        RecyclerView list = usersTab(new String[]{bob, cid, dan, eve}, new long[4]);

        assertEquals(false, shown(row(list, "Bob"), R.id.text_user_about));
        assertEquals(true, shown(row(list, "Bob"), R.id.image_online));
        assertEquals(true, shown(row(list, "Cid"), R.id.text_user_about));
        assertEquals(false, shown(row(list, "Cid"), R.id.image_online));
        assertEquals(false, shown(row(list, "Dan"), R.id.text_user_about));
        assertEquals(false, shown(row(list, "Dan"), R.id.image_online));
        assertEquals(true, shown(row(list, "Eve"), R.id.text_user_about));
        // Cid and Dan use the same photo file, so the no_picture placeholder on Dan's row can only
        // come from his block.
        assertNotEquals(R.drawable.no_picture, MainActivityTest.loadedResource(row(list, "Cid").findViewById(R.id.image_user)));
        assertEquals(R.drawable.no_picture, shownResource(row(list, "Dan").findViewById(R.id.image_user)));
    }

    /** A row rebound to another user before the first user's lookups return shows only the new user's about (find 21). */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void reboundRowShowsOnlyItsNewUser() {
        String bob = user("+15550102", "Bob", "", "bob about", 1);
        String eve = user("+15550105", "Eve", "", "eve about", 1);
        String ann = user("+15550101", "Ann", "", "", 1);
        TestSupport.write("user_settings/" + eve + "/show_about_filter", "CONTACTS");
        TestSupport.write("contacts/" + eve + "/" + ann, true);
        // Empty arrays write no online times; only the rows themselves are needed here.
        RecyclerView list = usersTab(new String[0], new long[0]);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, "Eve"));
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is bound to Eve again, which starts her lookups, and is then rebound to Bob's
        // position before any idling. After the 300 ms idle, the text must still be Bob's, so
        // Eve's results arriving later must not overwrite it.
        adapter.onBindViewHolder(holder, holder.getAdapterPosition());
        adapter.onBindViewHolder(holder, list.getChildViewHolder(row(list, "Bob")).getAdapterPosition());
        TestSupport.idle(300);
        assertEquals("bob about", ((TextView) holder.itemView.findViewById(R.id.text_user_about)).getText().toString());
    }

    /** Once the tab's view is made again, a new user is listed once, not once per view made (find 47). */
    @Test
    public void remadeViewListsANewUserOnce() {
        user("+15550102", "Bob", "", "", 1);
        user("+15550101", "Ann", "", "", 1);
        MainActivity main = (MainActivity) usersTab(new String[0], new long[0]).getContext();
        FragmentManager fragments = main.getSupportFragmentManager();
        for (androidx.fragment.app.Fragment tab : fragments.getFragments())
            if (tab instanceof UserModelListFragment) {
                // commitNow runs each transaction at once. The detach and attach destroy the
                // fragment's view and make it again before the new user is written.
                fragments.beginTransaction().detach(tab).commitNow();
                fragments.beginTransaction().attach(tab).commitNow();
            }
        // The new user is written straight under the fixed key cid. The expected count of 2 is Bob
        // plus Cid, with Ann still left out; Cid counted once per view made would give 3.
        TestSupport.write("users/cid", new UserModel("cid", "Cid", "", "", "", "TYPING_NONE", 1));
        assertEquals(2, MainActivityTest.list(main, UserModelListFragment.class).getAdapter().getItemCount());
    }
}
