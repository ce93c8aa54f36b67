/*
 * Checks the shop tab against the test server. The featured plans must show the server's featured
 * titles in order and cost exactly one GetServiceProducts call. The destination search must
 * suggest countries by name: a query with no match leaves no suggestions, while "ger" suggests
 * exactly the server countries whose names start with "Ger". Picking the first suggestion opens
 * the plans screen "i" with Germany in its title.
 */
package com.ba.mobile.android.primo.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.ba.mobile.android.primo.AppDriver;
import com.ba.mobile.android.primo.api.account2.Country;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopTabTest {

	private final AppDriver app = new AppDriver();

	@Test
	public void theShopShowsTheServersFeaturedPlansAndFindsACountryByItsName() {
		app.logInAsNewUser("shoptabuser", "secret12");
		app.tab(5);
		RecyclerView featured = app.view(R.id.recycler_view_popular_destinations);
		app.waitFor("the featured plans", () -> featured.getAdapter() != null && featured.getAdapter().getItemCount() > 0);
		List<String> titles = app.server.shop.featured.stream().map(p -> (String) p.get("title")).collect(Collectors.toList());
		assertEquals(titles, app.texts(featured, R.id.country_name));
		// Counting the requests makes the test fail if the featured plans are loaded by a separate
		// catalogue request.
		assertEquals("featured plans come from one catalogue load", 1,
				app.server.received().stream().filter(r -> "GetServiceProducts".equals(r.apiMethod)).count());

		AutoCompleteTextView search = app.view(R.id.editText_search_destination);
		app.type(R.id.editText_search_destination, "zzz");
		// With no match nothing appears that could be waited for, so the main looper's clock is
		// advanced by 400 ms to let any delayed filtering run before the check.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		// No adapter at all is accepted as well as an empty one.
		assertTrue(search.getAdapter() == null || search.getAdapter().getCount() == 0);

		app.type(R.id.editText_search_destination, "ger");
		app.waitFor("the suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
		// The query is lower case while the prefix is capitalised, so the app's matching is
		// expected to ignore case, and the suggestions keep the server's order.
		assertEquals(serverCountries("Ger"), names(search.getAdapter()));
		search.setListSelection(0);
		search.performCompletion();
		app.waitFor("the country's plans", () -> app.fragment("i") != null);
		String title = String.valueOf(((android.widget.TextView) app.fragment("i").getView().findViewById(R.id.plan_title)).getText());
		assertTrue(title, title.contains("Germany"));
	}

	private List<String> serverCountries(String prefix) {
		List<String> names = new ArrayList<>();
		for (Map<String, Object> country : app.server.shop.countries) {
			if (((String) country.get("name")).startsWith(prefix)) {
				names.add((String) country.get("name"));
			}
		}
		assertNotNull(names);
		return names;
	}

	static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each suggestion is expected to be a Country; any other item type throws
			// ClassCastException.
			names.add(((Country) adapter.getItem(i)).getName());
		}
		return names;
	}
}
