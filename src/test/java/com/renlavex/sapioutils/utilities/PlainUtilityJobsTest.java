/*
 * Exercises plain utilities that need little or no server. The host fixture is used only for
 * comparators that read the configured sample-id delimiter. The checks cover sorting strings that
 * hold numbers and sample ids, case-insensitive maps and sets, filterable collections and list
 * helpers, string and number helpers with argument checks, well regexes, and iCalendar text built
 * from an all-day event and a timed event.
 */
package com.renlavex.sapioutils.utilities;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.regex.RegularExpressions;
import com.renlavex.sapioutils.shared.utilities.*;
import com.renlavex.sapioutils.shared.utilities.collections.*;
import com.renlavex.sapioutils.shared.utilities.comparator.*;
import com.renlavex.sapioutils.shared.utilities.filter.*;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.*;
import com.renlavex.sapioutils.shared.utilities.time.event.*;

import biweekly.*;
import biweekly.component.*;
import biweekly.property.*;

import java.util.*;
import java.util.regex.*;

import org.junit.jupiter.api.*;

class PlainUtilityJobsTest {

	/**
	 * The record component is named getSampleId, so its accessor satisfies SampleIdComparable.
	 * Since compareTo always returns 0, any order seen below comes from the comparators.
	 */
	record Tube(String getSampleId) implements SampleIdComparable<Tube> {
		public int compareTo(Tube other) {
			return 0;
		}
	}

	@Test
	void comparatorsSortIdsNumbersAndFieldMaps() throws Exception {
		List<String> names = new ArrayList<>(List.of("Plate10", "plate2", "Plate1.5", "Plate2b", "Plate02", ""));
		names.sort(new NumberAwareStringComparator());
		// Digit runs compare by value, so Plate10 sorts last, Plate1.5 sorts before the 2s, and
		// Plate2b follows the plain 2s; the empty string sorts first.
		assertEquals(List.of("", "Plate1.5", "plate2", "Plate02", "Plate2b", "Plate10"), names);
		try (HostFixture host = new HostFixture()) {
			host.add("ExemplarConfig", Map.of("Delimiter", "-"));
			List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S-10"), Map.of("SampleId", "S-9-1"),
					Map.of("SampleId", "S-9"));
			ManagerContext context = host.managerContext(samples);
			List<Tube> tubes = new ArrayList<>(List.of(new Tube("S-10"), new Tube("S-9-1"), new Tube("S-9"), new Tube("R-100")));
			tubes.sort(new SampleIdComparator<>(context));
			// With delimiter "-", ids compare part by part, with numbers by value. R-100 therefore
			// leads, and S-9 comes before its extension S-9-1, both ahead of S-10.
			assertEquals("[R-100, S-9, S-9-1, S-10]", tubes.stream().map(Tube::getSampleId).toList().toString());
			// With the true flag, S-9 and its extension S-9-1 compare as equal.
			assertEquals(0, new SampleIdStringComparator(context, true).compare("S-9", "S-9-1"));
			List<Map<String, Object>> fields = new ArrayList<>();
			for (DataRecord sample : samples) {
				fields.add(sample.getFields(host.user));
			}
			fields.sort(new FieldMapSortKeyComparator("Sample", context));
			// The sort-key comparator for Sample orders these as plain strings, so S-10 comes
			// before S-9.
			assertEquals(List.of("S-10", "S-9", "S-9-1"), ListUtils.getValueList(fields, "SampleId"));
			// Wrapping the sample-id comparator around the SampleId field restores numeric part
			// order.
			fields.sort(new FieldMapInheritingComparator<String, String>("SampleId", new SampleIdStringComparator(context)));
			assertEquals(List.of("S-9", "S-9-1", "S-10"), ListUtils.getValueList(fields, "SampleId"));
		}
	}

	@Test
	void collectionsMapsSetsAndFilters() throws Exception {
		CiHashMap<Integer> wells = new CiHashMap<>(Map.of("Well A1 ", 1));
		// Lookups ignore case and surrounding whitespace, while getOriginalCase returns the key as
		// it was stored.
		assertTrue(wells.containsKey("WELL A1") && wells.get(" well a1") == 1);
		assertEquals("Well A1 ", wells.getOriginalCase("well a1"));
		CiHashSet types = new CiHashSet(List.of("Blood", "DNA"));
		assertTrue(types.containsAll(List.of("dna", " BLOOD")) && types.remove("dna") && !types.contains("DNA"));
		Filter<String> controls = new Filter<String>() {
			public boolean shouldRemove(String id) {
				return id.startsWith("CTRL");
			}
		};
		List<String> ids = List.of("S-1", "CTRL-1", "S-2");
		FilterableList<String> list = new FilterableList<>(ids);
		list.filter(controls);
		assertEquals(List.of("S-1", "S-2"), list);
		FilterableSet<String> set = Sets.asFilterableSet(new HashSet<>(ids));
		// The inverted filter removes every id that does not start with CTRL, which leaves only
		// the control.
		set.filter(Filters.invertFilter(controls));
		assertEquals(Set.of("CTRL-1"), set);

		assertEquals("S-1", ListUtils.getOne(ids, false));
		// With the flag true, more than one element is refused; with it false, getOne returns the
		// first.
		assertThrows(IllegalCollectionException.class, () -> ListUtils.getOne(ids, true));
		assertTrue(ListUtils.isBlank(Arrays.asList(null, null)));
		assertEquals(Set.of(1, 2), Sets.flattenToSet(List.of(List.of(1, 2), List.of(2))));
		// The flat values are cut into groups shaped like the nested list's sizes, 0, 2 and 1.
		assertEquals(List.of(List.of(), List.of(1, 2), List.of(3)),
				CollectionUtils.unflattenListList(List.of(List.of(), List.of("x", "y"), List.of("z")), List.of(1, 2, 3)));
		List<Integer> withNulls = new ArrayList<>(Arrays.asList(3, null, 3, 1));
		assertEquals(List.of(3, 3, 1), ListUtils.removeNullValues(withNulls));
		assertEquals(Set.of(1, 3), Set.copyOf(CollectionUtils.removeDuplicates(CollectionUtils.removeNullValues(withNulls))));
		// Each item is keyed by its first letter, and a later item with the same key replaces an
		// earlier one, so A-2 wins over A-1.
		assertEquals(Map.of("A", "A-2", "B", "B-1"), Maps.map(id -> id.substring(0, 1), List.of("A-1", "B-1", "A-2")));
		assertEquals(List.of(3, 4), MapFunction.map(String::length, List.of("S-1", "S-10")));
		assertEquals(List.of(3, 4), MapFunction.threadedMap(String::length, List.of("S-1", "S-10")));
	}

	@Test
	void textNumbersArgumentsAndPatterns() throws Exception {
		assertEquals("Samples: a, b, and c", StringUtil.buildString(List.of("a", "b", "c"), "Samples: "));
		// The text is wrapped at width 7 on word boundaries, and the blank line is kept.
		assertEquals("one two\nthree\n\nfour", StringUtil.formatDisplayMessage("one two three\n\nfour", 7));
		String[] blanks = { " ", "a", null };
		StringUtil.replaceBlankWithEmptyString(blanks);
		assertEquals(List.of("", "a", ""), List.of(blanks));
		// The exception message names the class that made the check.
		assertTrue(assertThrows(ArgsCheck.NullArgumentException.class, () -> ArgsCheck.isNull("a", null)).getMessage()
				.contains(PlainUtilityJobsTest.class.getName()));
		assertThrows(IllegalArgumentException.class, () -> ArgsCheck.hasText("  "));
		// A numeric string comes back as a Long, while a null string gives Double 0.0.
		assertEquals(12L, ArgsCheck.returnZeroIfNull("12"));
		assertEquals(0.0, ArgsCheck.returnZeroIfNull((String) null));
		// null entries are skipped, as min and max say
		assertEquals(-3, NumberUtil.min(4, null, -3, 2.5));
		assertEquals(4, NumberUtil.max(4, null, -3, 2.5));
		// The range includes both ends, so 5 is inside [5, 6] and 6.1 is not.
		assertTrue(NumberUtil.isInRange(5, 5, 6) && !NumberUtil.isInRange(6.1, 5, 6));
		assertTrue(NumberUtil.isInteger(" -12 ") && !NumberUtil.isInteger("1.5") && NumberUtil.isDouble(".5"));
		assertTrue(NumberUtil.isMilitaryTime("23:59"));
		Matcher well = RegularExpressions.PLATE96_WELL_REGEX.matcher("b 07");
		// The well pattern accepts a lowercase row, a space and a leading zero; its two groups
		// give row b and column 7.
		assertTrue(well.matches() && (well.group(1) + well.group(2)).equals("b7"));
		assertTrue(RegularExpressions.PLATE384_WELL_REGEX.matcher("P24").matches());
		// or joins the two patterns, so a negative decimal matches even though it is not a
		// positive integer.
		assertTrue(RegularExpressions.or(RegularExpressions.POSITIVE_INTEGER, RegularExpressions.NEGATIVE_DECIMAL)
				.matcher("-0.5").matches());
	}

	@Test
	void calendarEventBecomesInviteText() throws Exception {
		TimeZone zone = TimeZone.getTimeZone("America/New_York");
		GregorianCalendar day = new GregorianCalendar(zone);
		// Clearing zeroes every field, so the all-day event starts with no stray time of day.
		day.clear();
		// Calendar months count from zero, which is why this month number is one less than the
		// month in the expected DTSTART text.
		day.set(2026, 11, 24);
		VEvent event = CalendarEventHelper.createAllDayEvent(day.getTime());
		event.setSummary("Freezer maintenance");
		String ics = CalendarEventHelper.createEventInviteContent(event, Method.request(), zone);
		// An all-day event is written as a bare DATE start with a one-day duration.
		assertTrue(ics.contains("METHOD:REQUEST") && ics.contains("DTSTART;VALUE=DATE:20261224") && ics.contains("DURATION:P1D"), ics);
		assertEquals("Freezer maintenance", Biweekly.parse(ics).first().getEvents().get(0).getSummary().getValue());
		// Setting hour and minute on the same calendar turns the start into a timed value in the
		// given zone.
		day.set(2026, 11, 24, 14, 30);
		event.setDateStart(day.getTime(), true);
		ics = CalendarEventHelper.createEventInviteContent(event, Method.cancel(), zone);
		// A timed start carries a TZID parameter for the zone, written with a leading slash.
		assertTrue(ics.contains("DTSTART;TZID=/America/New_York:20261224T143000"), ics);
	}
}
