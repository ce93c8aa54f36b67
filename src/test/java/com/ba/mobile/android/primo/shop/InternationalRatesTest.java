/*
 * Opens the international rates screen from my account and compares its rows with the server's
 * countries sorted by name. The list should show a one-letter header before the first country of
 * each initial, " *" after countries with a country plan, and each landline rate in cents per
 * minute. The test then taps G in the side index and lays out a 480×800 window, so that first and
 * last visible positions are real, and checks that the G rows scrolled into view. Finally it
 * filters the list with the toolbar search.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ba.mobile.android.primo.AppDriver;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternationalRatesTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void ratesByCountryWithTheLetterIndexAndTheSearch() {
		app.logInAsNewUser("ratesreader", "secret12");
		app.click(R.id.my_account_button);
		app.waitFor("my account", () -> app.fragment("MyAccountFragment") != null);
		app.click(R.id.international_rates_layout);
		app.waitFor("the rates", () -> app.fragment("InternationalRatesFragment") != null && rates().getAdapter() != null);
		List<String> rows = new ArrayList<>();
		List<String> landlines = new ArrayList<>();
		for (Map<String, Object> country : sortedCountries()) {
			String name = (String) country.get("name");
			// Because the countries are sorted, all names with one initial come together, so each
			// initial gets exactly one header, placed just before its first country.
			if (rows.isEmpty() || !rows.contains(name.substring(0, 1))) {
				rows.add(name.substring(0, 1));
			}
			rows.add(Boolean.TRUE.equals(country.get("country_plan")) ? name + " *" : name);
			// The fixed rate is a Float fraction of a dollar: multiplying by 100 and rounding
			// gives whole cents, e.g. 0.019 becomes "Landline 2cents/min".
			landlines.add("Landline " + Math.round((Float) ((Map<?, ?>) country.get("minutes")).get("fixed") * 100) + "cents/min");
		}
		assertEquals(rows, app.texts(rates(), R.id.adapter_inter_rate_textView_country));
		List<String> shownLandlines = app.texts(rates(), R.id.adapter_inter_rate_textView_land);
		// Header rows use the same row layout, so any text not starting with "Landline" is dropped
		// before the comparison.
		shownLandlines.removeIf(text -> !text.startsWith("Landline"));
		assertEquals(landlines, shownLandlines);

		LinearLayout index = Shop.in(app, "InternationalRatesFragment", R.id.side_index);
		View letterG = null;
		for (int i = 0; i < index.getChildCount(); i++) {
			if ("G".equals(((TextView) index.getChildAt(i)).getText().toString())) {
				letterG = index.getChildAt(i);
			}
		}
		// Robolectric does not lay out views on its own, so visible positions only mean something
		// after this explicit measure and layout. The assertion shows that G starts off screen, so
		// the later check proves that the tap scrolled the list.
		layOutPhoneScreen();
		assertTrue(rows.indexOf("G") > rates().getLastVisiblePosition());
		// letterG stays null when the index holds no G, and this call then throws.
		letterG.performClick();
		layOutPhoneScreen();
		int g = rows.indexOf("G");
		assertTrue("the G rows show", rates().getFirstVisiblePosition() > 0 && rates().getFirstVisiblePosition() <= g
				&& g <= rates().getLastVisiblePosition());

		MenuItem search = app.activity.getToolbar().getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("zzz", false);
		// No country matches, so the filtered adapter must be empty.
		assertEquals(0, rates().getAdapter().getCount());
		((SearchView) search.getActionView()).setQuery("g", false);
		// The lower-case query still matches capitalised names and brings back the G header with
		// the matching countries, including Germany's plan marker.
		assertEquals(List.of("G", "Germany *", "Ghana", "Greece"), app.texts(rates(), R.id.adapter_inter_rate_textView_country));
	}

	private ListView rates() {
		return Shop.in(app, "InternationalRatesFragment", R.id.international_rates_list);
	}

	private List<Map<String, Object>> sortedCountries() {
		List<Map<String, Object>> countries = new ArrayList<>(app.server.shop.countries);
		countries.sort(Comparator.comparing(c -> (String) c.get("name")));
		return countries;
	}

	private void layOutPhoneScreen() {
		View root = app.activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}
}
