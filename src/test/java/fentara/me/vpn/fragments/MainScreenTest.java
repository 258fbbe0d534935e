package fentara.me.vpn.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.design.widget.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import fentara.me.vpn.AppTestBase;
import fentara.me.vpn.ListViewItemClickListener;
import fentara.me.vpn.R;
import fentara.me.vpn.activitys.testMain;
import fentara.me.vpn.items.Country;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenShowsMembershipAddressAndEveryServer() throws Exception {
        testMain main = signedInMain(true);
        SelectCountry country = selectCountry(main);

        assertEquals("Free 30 days", country.tvMembershipType.getText().toString());
        assertEquals("30 days", country.tvRemainingDays.getText().toString());
        assertEquals("127.0.0.1", country.tvIPAddress.getText().toString());
        assertEquals("United States", country.tvCountrySlide.getText().toString());
        assertEquals("Disconnected", country.btnSlider.getText().toString());
        assertEquals(8, country.adapter.getCount());
        assertEquals("RECENT SERVERS", country.adapter.getItem(0));
        assertEquals("ALL SERVERS", country.adapter.getItem(1));
        assertEquals("Canada 1", ((Country) country.adapter.getItem(2)).getNameCountry());

        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(main.findViewById(R.id.slideFragmentId));
        country.btnSlider.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        country.btnSlider.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void anEndedMembershipListsNoServers() throws Exception {
        SelectCountry country = selectCountry(signedInMain(false));
        assertEquals("0 days", country.tvRemainingDays.getText().toString());
        assertEquals(2, country.adapter.getCount());
    }

    @Test
    public void recentServersAreSavedOnDestroyAndRestoredAtTheNextStart() throws Exception {
        testMain main = signedInMain(true);
        main.addCountry(main.serversList.get(4));
        main.addCountry(main.serversList.get(1));
        mainController.pause().stop().destroy();

        testMain again = openMain();

        assertEquals(Arrays.asList("Germany 1", "United Kingdom 1"), names(again.recentServersList));
        assertEquals("Germany 1", ((Country) selectCountry(again).adapter.getItem(1)).getNameCountry());
    }

    @Test
    public void recentServersComeBackInSavedOrderLeavingOutUnknownNames() {
        SharedPreferences prefs = prefs();
        ArrayList<Country> all = new ArrayList<>();
        for (String name : new String[] {"A", "B", "C"}) {
            all.add(new Country(name, "us", name + ".vpn.example", "1194", "udp"));
        }
        Country.saveRecentServers(new ArrayList<>(Arrays.asList(all.get(2), new Country("Gone", "de", "x", "1", "udp"), all.get(0))), prefs);

        assertEquals(Arrays.asList("C", "A"), names(Country.retrieveRecentServers(prefs.getString("recentServers", ""), all)));
        Country.clearRecentServers(prefs);
        assertFalse(prefs.contains("recentServers"));
    }

    @Test
    public void aHeaderRowIsNotAServerAndATapOnItDoesNothing() throws Exception {
        testMain main = signedInMain(true);
        SelectCountry country = selectCountry(main);
        startedServices();

        assertFalse(country.adapter.isEnabled(1));
        assertTrue(country.adapter.isEnabled(2));
        new ListViewItemClickListener(country.adapter, main, country.journalListView).onItemClick(null, null, 1, 1);

        assertEquals("", SelectCountry.position);
        assertTrue(main.recentServersList.isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private static ArrayList<String> names(ArrayList<Country> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Country country : list) {
            names.add(country.getNameCountry());
        }
        return names;
    }
}
