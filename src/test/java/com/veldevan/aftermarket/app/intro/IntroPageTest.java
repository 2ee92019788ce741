/*
 * Hosts a permission-type intro page in a bare FragmentActivity and checks two things: only its
 * grant button is visible, and a click on it reports exactly the fine-location permission to the
 * page's listener.
 */
package com.veldevan.aftermarket.app.intro;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An intro page that asks for a permission shows only its grant button, which asks for that permission. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntroPageTest {

    @Test
    public void locationPageAsksForFineLocation() {
        IntroPagerFragment page = new IntroPagerFragment();
        Bundle args = new Bundle();
        // The page type is passed by its enum constant's name.
        args.putString(IntroPagerFragment.ARG_PAGE_TYPE, IntroPagerFragment.PageType.TYPE_PERM_ACCESS_FINE_LOCATION.name());
        page.setArguments(args);
        final List<String> asked = new ArrayList<>();
        // Every listener callback appends to asked, so an extra next or finish event would also
        // show in the size check.
        page.setPageEventsListener(new IntroPageListener() {
            @Override public void onNextClicked() { asked.add("next"); }
            @Override public void onFinishClicked() { asked.add("finish"); }
            @Override public void onPermissionRequested(String permission) { asked.add(permission); }
        });

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the page's view exist before requireView is called below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        View view = page.requireView();
        assertEquals(View.GONE, view.findViewById(R.id.button_next_finish).getVisibility());
        View grant = view.findViewById(R.id.button_grant_permissions);
        assertEquals(View.VISIBLE, grant.getVisibility());
        grant.performClick();
        // Exactly one event, so the click reports no other event alongside the permission.
        assertEquals(1, asked.size());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.get(0));
    }
}
