package com.lorriza.planner;

import java.util.ArrayList;
import java.util.List;

/**
 * منطقِ خالصِ مرتب‌سازیِ تسک‌ها و شمارشِ درصدِ پیشرفت، فقط با JDK.
 */
public final class TaskOrder {

  /** کلیدهای مجازِ مرتب‌سازی: prio، time و need. */
  public static boolean known(String key) {
    return "prio".equals(key) || "time".equals(key) || "need".equals(key);
  }

  private TaskOrder() {}

  /** کلیدهای معتبر و بی‌تکرار را از جفت‌های [نام، جهت] می‌سازد؛ جهت فقط با "asc" صعودی است. */
  public static List<Key> cleanKeys(List<String[]> list) {
    List<Key> keys = new ArrayList<>();
    if (list == null) return keys;
    for (int i = 0; i < list.size(); i++) {
      String[] pair = list.get(i);
      // Null or empty pairs are skipped. A missing or non-"asc" direction means descending.
      if (pair == null || pair.length < 1) continue;
      String name = pair[0] == null ? "" : pair[0];
      if (!known(name)) continue;
      boolean seen = false;
      for (int j = 0; j < keys.size(); j++) {
        // The first occurrence of a key wins. For example, [time asc, time desc] yields a single
        // ascending time key.
        if (keys.get(j).name.equals(name)) seen = true;
      }
      if (!seen) keys.add(new Key(name, pair.length > 1 && "asc".equals(pair[1])));
    }
    return keys;
  }

  /** یک کلیدِ مرتب‌سازی با جهتِ صعودی یا نزولی. */
  public static class Key {
    public final String name;
    public final boolean asc;

    public Key(String name, boolean asc) {
      this.name = name == null ? "" : name;
      this.asc = asc;
    }
  }

  /** یک سطرِ مرتب‌شدنیِ سبک، مستقل از UI و DB. */
  public static class Row {
    public String id = "";
    public String title = "";
    public String time = "";     // "09:05" یا "" اگر بدون زمان
    public String priority = ""; // کلیدِ جدولِ درجه
    public String created = "";  // برای شکستنِ تساوی در fallback
    public int need;      // مقدارِ کلیدِ need؛ صفر یا کمتر یعنی بی‌مقدار

    public Row() {}



    public Row(String id, String title, String priority, String time, int need) {
      this.id = id == null ? "" : id;
      this.title = title == null ? "" : title;
      this.priority = priority == null ? "" : priority;
      this.time = time == null ? "" : time;
      this.need = need;
    }
  }

  /** درجهٔ اولویت از جدول؛ اگر نباشد ۱. */
  public static int rank(String priority, java.util.Map<String, Integer> order) {
    // A null table or an unknown priority ranks as 1.
    if (order == null || priority == null) return 1;
    Integer found = order.get(priority);
    return found == null ? 1 : found;
  }

  /** مقدارِ عددیِ یک سطر برای کلیدهای prio و need؛ در غیرِ این صورت null. */
  public static Double numberOf(Row task, String key, java.util.Map<String, Integer> order) {
    // The rank is negated so that the default descending direction puts rank 1 before rank 3,
    // matching fallback. Ranks 1 and 3 give -1 and -3.
    if ("prio".equals(key)) return (double) -rank(task.priority, order);
    // A need of zero or less has no value, so the row sorts last.
    if ("need".equals(key)) return task.need > 0 ? (double) task.need : null;
    return null; // time کلیدِ عددی نیست
  }

  /** مقدارِ متنیِ یک سطر برای کلیدِ زمانی. */
  public static String textOf(Row task, String key) {
    if ("time".equals(key)) return task.time == null || task.time.isEmpty() ? null : task.time;
    return null;
  }

  /** ترتیبِ پیش‌فرض: درجهٔ کمتر اول، سپس زمانِ زودتر (بی‌زمان آخر)، تاریخِ ایجاد و شناسه. */
  public static int fallback(Row a, Row b, java.util.Map<String, Integer> order) {
    int pa = rank(a.priority, order);
    int pb = rank(b.priority, order);
    if (pa != pb) return pa - pb;
    // An empty time becomes "99", which sorts after any zero-padded "HH:MM", such as "09:05" or
    // "23:59".
    String ta = a.time == null || a.time.isEmpty() ? "99" : a.time;
    String tb = b.time == null || b.time.isEmpty() ? "99" : b.time;
    if (!ta.equals(tb)) return ta.compareTo(tb);
    String ca = a.created == null ? "" : a.created;
    String cb = b.created == null ? "" : b.created;
    if (!ca.equals(cb)) return ca.compareTo(cb);
    // The id is the final tiebreak, so only rows with equal ids compare as 0.
    return a.id.compareTo(b.id);
  }

  /** مرتب‌سازِ پویا: کلیدها به ترتیب، سطرهای بی‌مقدار آخر، بعد fallback. */
  public static void sort(final List<Row> list, final List<Key> keys,
      final java.util.Map<String, Integer> order) {
    java.util.Collections.sort(list, new java.util.Comparator<Row>() {
      @Override public int compare(Row a, Row b) {
        if (keys != null) {
          for (int i = 0; i < keys.size(); i++) {
            Key key = keys.get(i);
            int dir = key.asc ? 1 : -1;
            if ("time".equals(key.name)) {
              String ta = textOf(a, key.name);
              String tb = textOf(b, key.name);
              if (ta == null && tb == null) continue;
              // Rows without a value go last whatever the direction, because dir is not applied to
              // these returns.
              if (ta == null) return 1;
              if (tb == null) return -1;
              // Times compare as strings, so they must be zero-padded "HH:MM".
              int c = ta.compareTo(tb);
              if (c != 0) return c * dir;
              continue;
            }
            Double na = numberOf(a, key.name, order);
            Double nb = numberOf(b, key.name, order);
            if (na == null && nb == null) continue;
            if (na == null) return 1;
            if (nb == null) return -1;
            int c = na.compareTo(nb);
            if (c != 0) return c * dir;
          }
        }
        return fallback(a, b, order);
      }
    });
  }

  /** درصدِ done از total، محدود به ۰ تا ۱۰۰. */
  public static int percent(int total, int done) {
    if (total <= 0) return 0;
    // For example, total 3 with done 1 gives 33 and done 2 gives 67. The clamp covers done values
    // above total or below zero.
    int pct = (int) Math.round((done * 100.0) / total);
    return pct < 0 ? 0 : (pct > 100 ? 100 : pct);
  }

  /** پیشرفتِ وزن‌دار: مجموعِ وزنِ انجام‌شده‌ها ÷ مجموعِ وزن‌ها.
   *  وزنِ نبوده یا نامثبت ۱ حساب می‌شود.
   *  @param ids شناسه‌ها؛ @param done هم‌طولِ ids؛ @param weights id→وزن */
  public static int weightedPercent(List<String> ids, List<Boolean> done,
      java.util.Map<String, Integer> weights) {
    int total = 0;
    int doneW = 0;
    // done must be at least as long as ids. For example, weights {a:3}, ids [a, b] and only a done
    // gives total 4, done 3 and 75 percent.
    for (int i = 0; i < ids.size(); i++) {
      Integer given = weights == null ? null : weights.get(ids.get(i));
      int weight = given == null || given <= 0 ? 1 : given;
      total += weight;
      if (Boolean.TRUE.equals(done.get(i))) doneW += weight;
    }
    return percent(total, doneW);
  }

}
