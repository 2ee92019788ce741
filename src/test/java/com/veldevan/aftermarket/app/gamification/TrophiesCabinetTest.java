/*
 * Opens the trophies cabinet through the side-menu row whose item class is
 * TrophiesCabinetFragment, not through its label. It then switches to the challenges tab and reads
 * every challenge description the adapter holds.
 */
package com.veldevan.aftermarket.app.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.models.NavigationObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trophies cabinet on the portal stub: the challenges tab lists the user's challenges. */
@RunWith(RobolectricTestRunner.class)
public class TrophiesCabinetTest {

    @Test
    public void challengesTabListsThePortalChallenges() throws Exception {
        Shell shell = new Shell();
        shell.start();
        // a test run before this one in the same sandbox may have left the user signed in
        if (shell.current().getClass().getSimpleName().equals("LoginActivity")) {
            shell.signIn("driver", "drive2026");
        }
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in

        ListView menu = shell.menuList();
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // When several rows match, the last one wins; no match leaves -1 and fails the
            // assertion below.
            if (((NavigationObject) menu.getAdapter().getItem(i)).itemClass == TrophiesCabinetFragment.class) row = i;
        }
        assertTrue("no trophies entry in the side menu", row >= 0);
        shell.openMenuRow(row);
        shell.settle(4000);

        Fragment content = ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(TrophiesCabinetFragment.class, content.getClass());
        // The click goes straight to the view, not through a Shell command.
        content.requireView().findViewById(R.id.tab_2).performClick();
        shell.settle(1000);

        RecyclerView list = content.requireView().findViewById(R.id.badges_grid);
        ChallengesAdapter adapter = (ChallengesAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        // Binding each position into a fresh holder reads every item, including those not laid out
        // on screen.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is passed to onCreateViewHolder for every position.
            ChallengesAdapter.ChallengeViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            shown.add(holder.getChallengeDescription().getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("No speeding for 7 days"));
        assertTrue(shown.toString(), shown.contains("500 km this month"));
    }
}
