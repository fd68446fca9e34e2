/*
 * Pins down the app's rules with fixed inputs and exact expected outputs: the SQL gate and bridge
 * the page talks to, color parsing, task ordering and percentages, the tree's stage and variant
 * math, day states and notice timing, clock and date helpers, and message filling with digit
 * substitution. Only the SqlBridge test opens a real database, a writable one from DbHelper on the
 * Robolectric application. The other tests call static methods, so a changed rule shows up as a
 * changed expected value.
 */
package com.lorriza.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test public void sqlGateRefusesBlockedWordsAndPragmasButTableInfo() {
    assertFalse(SqlBridge.allowed("ATTACH DATABASE 'other.db' AS other"));
    assertFalse(SqlBridge.allowed("detach other"));
    assertFalse(SqlBridge.allowed("VACUUM"));
    assertFalse(SqlBridge.allowed("SELECT load_extension('evil')"));
    assertFalse(SqlBridge.allowed("PRAGMA writable_schema = 1"));
    assertTrue(SqlBridge.allowed("PRAGMA table_info(tasks)"));
    assertTrue(SqlBridge.allowed("pragma TABLE_INFO (tasks)"));
    // The same rule holds for the table-valued pragma functions.
    assertFalse(SqlBridge.allowed("SELECT file FROM pragma_database_list"));
    assertTrue(SqlBridge.allowed("SELECT name FROM pragma_table_info('tasks')"));
    // A comment neither hides a PRAGMA nor counts as one.
    assertFalse(SqlBridge.allowed("PRAGMA /* table_info */ user_version"));
    assertFalse(SqlBridge.allowed("PRAGMA -- table_info\n user_version"));
    assertTrue(SqlBridge.allowed("SELECT title FROM tasks -- PRAGMA user_version"));
    // A comment marker inside quotes is text, so what follows it is still checked.
    assertFalse(SqlBridge.allowed("SELECT '--' AS a; PRAGMA user_version"));
    assertFalse(SqlBridge.allowed("SELECT \"/*\" AS a; PRAGMA user_version"));
  }

  /**
   * execMany binds each inner JSON array as one row of parameters and reports how many rows ran.
   * JSON numbers and booleans bind as SQL values, so 2.0 reads back as 2 and true as 1.
   */
  @Test public void sqlBridgeBindsTypesBatchesAndRollsBack() throws Exception {
    SqlBridge sql = new SqlBridge(new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    assertEquals("{\"ok\":true,\"count\":2}", sql.execMany(
        "INSERT INTO tasks(id, profile, done) VALUES(?, 'p', ?)", "[[\"a\", 2.0], [\"b\", true]]"));
    sql.begin();
    sql.exec("INSERT INTO tasks(id, profile, done) VALUES('c', 'p', ?)", "[2.5]");
    // The rolled-back insert of c leaves no row, so the query below still returns only a and b.
    sql.rollback();
    // query takes its parameters as JSON array text and answers a JSON object whose rows array
    // holds one object per row, keyed by column name.
    JSONObject rows = new JSONObject(sql.query("SELECT id, done FROM tasks WHERE profile=? ORDER BY id", "[\"p\"]"));
    assertEquals("[{\"id\":\"a\",\"done\":2},{\"id\":\"b\",\"done\":1}]", rows.getJSONArray("rows").toString());
    sql.begin();
    sql.exec("INSERT INTO tasks(id, profile, done) VALUES('c', 'p', ?)", "[2.5]");
    sql.commit();
    // After commit the row stays and 2.5 keeps its fraction. A null parameter text is accepted for
    // a statement without placeholders.
    assertEquals(2.5, new JSONObject(sql.query("SELECT done FROM tasks WHERE id='c'", null))
        .getJSONArray("rows").getJSONObject(0).getDouble("done"), 0);
    // Failures come back inside the JSON answer: an unknown table gives ok false, and execMany
    // reports the gate's refusal as error sql_not_allowed.
    assertFalse(new JSONObject(sql.query("SELECT * FROM nowhere", null)).getBoolean("ok"));
    assertEquals("sql_not_allowed", new JSONObject(sql.execMany("VACUUM", "[[]]")).getString("error"));
  }

  /**
   * Safe.color returns an ARGB int, or the second argument for input it can't read. For example,
   * rgba(255,0,0,0.5) scales alpha 0.5 to 0x80, giving 0x80FF0000; percentages scale against 255,
   * so 50% also gives 0x80 and 100% gives 0xFF.
   */
  @Test public void colorsReadHexRgbPercentagesAndNames() {
    assertEquals(0xFFFF0000, Safe.color("#FF0000", 0));
    assertEquals(0xFF0080FF, Safe.color(" rgb(0, 128, 255) ", 0));
    assertEquals(0x80FF0000, Safe.color("rgba(255,0,0,0.5)", 0));
    assertEquals(0xFFFF0080, Safe.color("rgb(100%, 0%, 50%)", 0));
    assertEquals(0x80000000, Safe.color("rgba(0, 0, 0, 50%)", 0));
    // Channels outside 0 to 255 are clamped rather than rejected: 300 becomes 255 and -5 becomes
    // 0.
    assertEquals(0xFFFF0000, Safe.color("rgb(300, -5, 0)", 0));
    // Color names match in any letter case, and transparent yields 0 rather than the fallback 7.
    assertEquals(0xFFFF0000, Safe.color("Red", 0));
    assertEquals(0x00000000, Safe.color("transparent", 7));
    // Null, blank, two channels, letters as channels, a missing parenthesis and an unknown name
    // each return the fallback.
    for (String bad : new String[] {null, " ", "rgb(1, 2)", "rgb(a, b, c)", "rgb 1, 2, 3", "nope"}) {
      assertEquals(7, Safe.color(bad, 7));
    }
  }

  /**
   * Passes id as both of the first two constructor arguments and need as the last.
   */
  private static TaskOrder.Row row(String id, String priority, String time, int need) {
    return new TaskOrder.Row(id, id, priority, time, need);
  }

  @Test public void taskOrderKeysSortAndPercents() {
    List<TaskOrder.Key> keys = TaskOrder.cleanKeys(Arrays.asList(new String[] {"need", "asc"},
        new String[] {"bogus", "asc"}, new String[] {"need", "desc"}, null, new String[] {"prio"}));
    // The unknown key and the null entry are dropped, leaving two keys: the first ascending, the
    // second descending.
    assertEquals(2, keys.size());
    assertTrue(keys.get(0).asc);
    assertFalse(keys.get(1).asc);
    Map<String, Integer> ranks = new HashMap<>();
    ranks.put("high", 1);
    ranks.put("low", 3);
    List<TaskOrder.Row> rows = new ArrayList<>(Arrays.asList(row("a", "low", "", 0),
        row("b", "low", "09:00", 5), row("c", "high", "", 0), row("d", "low", "08:00", 0), row("e", "high", "", 2)));
    // Trace: e (need 2) and b (need 5) lead, and the need-0 rows follow. Among those, c ranks 1
    // against 3 for a and d, then d's 08:00 comes before a's empty time.
    TaskOrder.sort(rows, keys, ranks);
    StringBuilder order = new StringBuilder();
    for (TaskOrder.Row r : rows) order.append(r.id);
    // Need ascending first, rows without need last; then rank, time (none last) and id.
    assertEquals("ebcda", order.toString());
    // Time descending puts b's 09:00 before d's 08:00, the only two timed rows.
    TaskOrder.sort(rows, TaskOrder.cleanKeys(Arrays.<String[]>asList(new String[] {"time", "desc"})), ranks);
    assertEquals("b", rows.get(0).id);
    assertEquals("d", rows.get(1).id);

    // percent(total, done) rounds to the nearest whole percent, caps at 100 when done exceeds
    // total, and gives 0 for a zero total. For example, 1 of 3 gives 33 and 2 of 3 gives 67.
    assertEquals(33, TaskOrder.percent(3, 1));
    assertEquals(67, TaskOrder.percent(3, 2));
    assertEquals(100, TaskOrder.percent(2, 5));
    assertEquals(0, TaskOrder.percent(0, 0));
    Map<String, Integer> weights = new HashMap<>();
    weights.put("a", 3);
    weights.put("z", -4);
    // An id missing from the weights counts 1: a (3) done with b open is 3 of 4, so 75. The
    // negative weight of z is also treated as 1, so z done with b open is 1 of 2, 50.
    assertEquals(75, TaskOrder.weightedPercent(Arrays.asList("a", "b"), Arrays.asList(true, false), weights));
    assertEquals(50, TaskOrder.weightedPercent(Arrays.asList("z", "b"), Arrays.asList(true, false), weights));
  }

  @Test public void treeStageWitherAndVariantRules() {
    // With the other arguments fixed, raising the third from 0 to 1 to 3 lowers the result from 2
    // to 1 to 0.
    assertEquals(2, WidgetLogic.wither(14, 3, 0, 4, 8, 22, 3));
    assertEquals(1, WidgetLogic.wither(14, 3, 1, 4, 8, 22, 3));
    assertEquals(0, WidgetLogic.wither(14, 3, 3, 4, 8, 22, 3));
    assertEquals(3, WidgetLogic.wither(23, 0, 0, 4, 8, 22, 3));
    assertEquals(3, WidgetLogic.growth(15, 40, 7));
    assertEquals(1, WidgetLogic.growth(0, 3, 2));
    assertEquals(3, WidgetLogic.growth(100, 3, 2));
    // Of the steps 3, 7 and 14, an input of 10 gives 7.
    assertEquals(7, WidgetLogic.idleStep(10, new int[] {3, 7, 14}));
    // With -1 as the second argument, 600 gives a, 800 gives b and 1300 gives c; a second argument
    // of 100 keeps 900 at a.
    assertEquals("a", WidgetLogic.variant(600, -1, 420, 240));
    assertEquals("b", WidgetLogic.variant(800, -1, 420, 240));
    assertEquals("a", WidgetLogic.variant(900, 100, 420, 240));
    assertEquals("c", WidgetLogic.variant(1300, -1, 420, 240));
    assertEquals("a", WidgetLogic.variant(1300, -1, 420, 240, 10, 240));
    // The next change falls at 420 from 60 and at 420 + 240 = 660 from 600, matching the switch
    // from a to b between 600 and 800.
    assertEquals(660, WidgetLogic.nextVariantChange(600, -1, 420, 240));
    assertEquals(420, WidgetLogic.nextVariantChange(60, -1, 420, 240));
    assertEquals(830, WidgetLogic.nextVariantChange(600, -1, 420, 240, 10, 240));
    // imageName zero-pads the stage to two digits and uses variant a when the variant is null.
    assertEquals("stage-03-b.webp", WidgetLogic.imageName(3, "b"));
    assertEquals("stage-12-a.webp", WidgetLogic.imageName(12, null));
  }

  @Test public void dayStatesQuietHoursAndNoticeRules() {
    // All tasks done gives all_done and some gives partial. With none done, a zero fourth argument
    // gives zero_has_tasks or zero_no_tasks depending on whether any task exists. Otherwise the
    // state is streak_idle until the first argument reaches the fifth (18), then streak_risk.
    assertEquals("all_done", WidgetLogic.dayState(10, 2, 2, 5, 18));
    assertEquals("partial", WidgetLogic.dayState(10, 2, 1, 5, 18));
    assertEquals("zero_has_tasks", WidgetLogic.dayState(10, 2, 0, 0, 18));
    assertEquals("zero_no_tasks", WidgetLogic.dayState(10, 0, 0, 0, 18));
    assertEquals("streak_idle", WidgetLogic.dayState(10, 2, 0, 5, 18));
    assertEquals("streak_risk", WidgetLogic.dayState(18, 2, 0, 5, 18));
    // The quiet window starts at the second argument inclusive and ends at the third exclusive,
    // wrapping past midnight when the start is later. Equal start and end mean no quiet hours.
    assertTrue(WidgetLogic.isQuiet(23, 23, 7));
    assertTrue(WidgetLogic.isQuiet(3, 23, 7));
    assertFalse(WidgetLogic.isQuiet(7, 23, 7));
    assertTrue(WidgetLogic.isQuiet(13, 12, 14));
    assertFalse(WidgetLogic.isQuiet(5, 5, 5));
    assertFalse(WidgetLogic.shouldRemind(10, 2, 2, 0, 18, 23, 7));
    assertTrue(WidgetLogic.shouldRemind(10, 0, 0, 0, 18, 23, 7));
    assertTrue(WidgetLogic.treeNoticeDue("c", -1, -1, 120, false));
    assertFalse(WidgetLogic.treeNoticeDue("a", -1, -1, 120, false));
    assertFalse(WidgetLogic.treeNoticeDue("b", 30, -1, 120, false));
    assertFalse(WidgetLogic.treeNoticeDue("b", 200, 30, 120, false));
    assertFalse(WidgetLogic.treeNoticeDue("b", 200, 200, 120, true));
    // The wake is the second argument plus the last one in minutes: 1,000 + 30 × 60,000 ms. A
    // first argument of 10,000,000 gives 0.
    assertEquals(1_000 + 30 * 60_000L, WidgetLogic.treeNoticeWake(0, 1_000, 500, 30));
    assertEquals(0, WidgetLogic.treeNoticeWake(10_000_000, 1_000, 500, 30));
    assertTrue(WidgetLogic.streakNoticeDue(20, 20, 1, false, false, false));
    assertFalse(WidgetLogic.streakNoticeDue(19, 20, 1, false, false, false));
    assertFalse(WidgetLogic.streakNoticeDue(21, 20, 0, false, false, false));
    assertFalse(WidgetLogic.streakNoticeDue(21, 20, 3, true, false, false));
  }

  @Test public void wakeTimesAndClockRules() throws Exception {
    long now = 1_000_000_000L;
    // With no other times set, the wake is now plus the two-hour period; an earlier third time
    // wins over it.
    assertEquals(now + 7_200_000L, WidgetLogic.nextWake(now, 7_200_000L, 0, 0, 0));
    assertEquals(now + 600_000L, WidgetLogic.nextWake(now, 7_200_000L, now + 600_000L, now + 900_000L, 0));
    assertEquals(now + 120_000L, WidgetLogic.nextWake(now, 7_200_000L, now + 30_000L, 0, now + 120_000L));
    long midnight = WidgetLogic.parseKey("2026-03-10");
    // Asking for 01:00 exactly at 01:00 moves to the next day, and an hour of -1 lands at 23:00
    // the same day.
    assertEquals(midnight + 86_400_000L + 3_600_000L, WidgetLogic.nextAtHour(midnight + 3_600_000L, 1));
    assertEquals(midnight + 23 * 3_600_000L, WidgetLogic.nextAtHour(midnight, -1));
    // With the day starting 240 minutes after midnight, 02:30 still belongs to the previous day's
    // key.
    assertEquals("2026-03-09", WidgetLogic.dayKeyAt(midnight + 150 * 60_000L, 240));
    assertEquals(9, WidgetLogic.daysBetween("2026-03-01", "2026-03-10"));
    // An unparsable key gives 0 days rather than an exception.
    assertEquals(0, WidgetLogic.daysBetween("bad", "2026-03-10"));
    // 01:02:03 is 3,723,000 ms past parseKey's midnight, so both read on the UTC scale. A date
    // without a time gives 0.
    assertEquals(midnight + 3_723_000L, WidgetLogic.isoToMs("2026-03-10T01:02:03.000+00:00"));
    assertEquals(0, WidgetLogic.isoToMs("2026-03-10"));
    assertEquals(1_387, WidgetLogic.wakeMinute(99, 7, -1));
    // The wake minute is added only when wakeHour, here the string "7", equals dayStart. With 8
    // the start is just 7 × 60.
    assertEquals(7 * 60 + 30, WidgetData.dayStartOf(new JSONObject().put("dayStart", 7).put("wakeHour", "7").put("wakeMin", 30)));
    assertEquals(7 * 60, WidgetData.dayStartOf(new JSONObject().put("dayStart", 7).put("wakeHour", 8).put("wakeMin", 30)));
  }

  @Test public void textsDigitsAndCrashSwitch() throws Exception {
    // Splitting with an empty pattern yields ten one-character strings, so index i holds digit i's
    // replacement.
    String[] digits = "۰۱۲۳۴۵۶۷۸۹".split("");
    assertEquals("۱۲:۰۵", WidgetLogic.persian("12:05", digits));
    // A table without ten entries leaves the text unchanged.
    assertEquals("12", WidgetLogic.persian("12", new String[] {"x"}));
    // {done} takes 3 and {total} takes 2, while {left} shows 0 rather than -1; unknown
    // placeholders such as {x} stay as written.
    assertEquals("۳ of ۲, ۰ left {x}", WidgetLogic.fillMessage("{done} of {total}, {left} left {x}", 9, 3, 2, digits));
    // The largest entry, Math with 20, names the course, the remaining 10 fills {rest}, and the
    // second template is used.
    assertEquals("۲۰ ساعت از Math و ۱۰ ساعت دیگر", WidgetLogic.studyNightText(new String[] {"Art", "Math"},
        new int[] {10, 20}, null, "{min} ساعت از {course}", "{min} ساعت از {course} و {rest} ساعت دیگر", "", digits));
    // With the second array all zero, the third array and third template apply: {min} is 5, the
    // sum 3 + 2, and Art holds the larger share. A null digit table keeps ASCII digits.
    assertEquals("5 Art", WidgetLogic.studyNightText(new String[] {"Art", "Math"}, new int[] {0, 0},
        new int[] {3, 2}, "", "", "{min} {course}", null));
    // When every count is zero there is no text at all.
    assertEquals(null, WidgetLogic.studyNightText(new String[] {"Art"}, new int[] {0}, new int[] {0}, "", "", "", null));
    assertFalse(WidgetLogic.crashAutoSend(new BufferedReader(new StringReader(
        "{\n  \"crash\": {\n    \"auto_send\": false\n  }\n}"))));
    // auto_send counts only under crash; crash without the key defaults to true.
    assertTrue(WidgetLogic.crashAutoSend(new BufferedReader(new StringReader(
        "{\n  \"other\": {\n    \"auto_send\": false\n  },\n  \"crash\": {\n  }\n}"))));
    // t:42 routes to task:42, a t:ch: key routes to challenge, and anything else falls back to
    // tasks.
    assertEquals("task:42", AlarmLogic.routeOf("t:42"));
    assertEquals("challenge", AlarmLogic.routeOf("t:ch:5"));
    assertEquals("tasks", AlarmLogic.routeOf("focus"));
    // A snooze of 90 is cut to 60, and a negative count becomes 0.
    assertEquals(60, AlarmLogic.cleanSnooze(90));
    assertEquals(0, AlarmLogic.cleanCount(-2));
    assertFalse(AlarmLogic.canSnooze(10, 0));
  }
}
