// Stand-in data for Factual's "world-geographies" table: a small table of places (contextname, ISO country, coordinates).
package com.factual.driver;

/**
 * Only these eighteen places exist for searches here, where Factual's table covers places
 * worldwide.
 */
final class WorldGeographies {

    private WorldGeographies() {
    }

    /** contextname, country, latitude, longitude. */
    static final Object[][] ROWS = {
            {"Lisbon, Portugal", "PT", 38.7223, -9.1393},
            {"Porto, Portugal", "PT", 41.1579, -8.6291},
            {"Paris, France", "FR", 48.8566, 2.3522},
            {"Lyon, France", "FR", 45.7640, 4.8357},
            {"London, United Kingdom", "GB", 51.5074, -0.1278},
            {"Berlin, Germany", "DE", 52.5200, 13.4050},
            {"Madrid, Spain", "ES", 40.4168, -3.7038},
            {"Rome, Italy", "IT", 41.9028, 12.4964},
            {"New York, New York, United States", "US", 40.7128, -74.0060},
            {"Springfield, Illinois, United States", "US", 39.7817, -89.6501},
            {"Springfield, Massachusetts, United States", "US", 42.1015, -72.5898},
            {"Toronto, Ontario, Canada", "CA", 43.6532, -79.3832},
            {"Mexico City, Mexico", "MX", 19.4326, -99.1332},
            {"Sao Paulo, Brazil", "BR", -23.5505, -46.6333},
            {"Lagos, Nigeria", "NG", 6.5244, 3.3792},
            {"Mumbai, India", "IN", 19.0760, 72.8777},
            {"Tokyo, Japan", "JP", 35.6762, 139.6503},
            {"Sydney, New South Wales, Australia", "AU", -33.8688, 151.2093},
    };
}
