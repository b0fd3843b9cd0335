package com.pririto.robotctl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.robotctl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test public void startsOnHomeTabWithFiveTabsThreeCardsAndVersion() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.main_nav);
        assertEquals(5, nav.getMenu().size());
        assertEquals(R.id.tab_home, nav.getSelectedItemId());
        for (int id : new int[] {R.id.card_humanoid, R.id.card_car, R.id.card_quad}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals("Bolt Forge · Robot Controller 2.3.1",
                ((TextView) a.findViewById(R.id.home_version)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.shell_title)).getText().length() > 0);
    }
}
