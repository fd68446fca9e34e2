package com.lorriza.planner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.webkit.JavascriptInterface;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqlBridge {
  private final SQLiteDatabase db;

  public SqlBridge(SQLiteDatabase db) {
    this.db = db;
  }

  // Runs a query gated by allowed(), with string bind values; returns the rows as JSON.
  @JavascriptInterface
  public String query(String sql, String argsJson) {
    Cursor c = null;
    try {
      String[] args = sqlArgs(argsJson);
      if (!allowed(sql)) throw new IllegalArgumentException("sql_not_allowed");
      c = db.rawQuery(sql, args);
      JSONArray rows = new JSONArray();
      int cols = c.getColumnCount();
      while (c.moveToNext()) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cols; i++) {
          String name = c.getColumnName(i);
          int type = c.getType(i);
          if (type == Cursor.FIELD_TYPE_NULL) row.put(name, JSONObject.NULL);
          else if (type == Cursor.FIELD_TYPE_INTEGER) row.put(name, c.getLong(i));
          else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(name, c.getDouble(i));
          else row.put(name, c.getString(i));
        }
        rows.put(row);
      }
      return new JSONObject().put("ok", true).put("rows", rows).toString();
    } catch (Exception e) {
      return sqlError(e);
    } finally {
      if (c != null) c.close();
    }
  }

  private static final Pattern BLOCKED_SQL = Pattern.compile(
      "\\b(ATTACH|DETACH|VACUUM|LOAD_EXTENSION)\\b");
  private static final Pattern PRAGMA_SQL = Pattern.compile("\\bPRAGMA(\\b\\s*|_)(\\w*)");

  /** SQL gate for the bridge.
   *
   *  ATTACH, DETACH, VACUUM and LOAD_EXTENSION are refused anywhere in the
   *  text. PRAGMA, and each PRAGMA_ table-valued function, is refused unless
   *  it names TABLE_INFO; comments are removed
   *  before that check so a PRAGMA cannot hide behind comment syntax, while
   *  quoted and bracketed spans are kept as they are. */
  static boolean allowed(String sql) {
    String normalized = (sql == null ? "" : sql).toUpperCase(Locale.ROOT);
    if (BLOCKED_SQL.matcher(normalized).find()) return false;
    String parseable = withoutComments(normalized);
    Matcher pragmas = PRAGMA_SQL.matcher(parseable);
    while (pragmas.find()) if (!"TABLE_INFO".equals(pragmas.group(2))) return false;
    // Do not reject on the parenthesis itself: whitespace can precede that
    // table-valued-function argument list. The exact name above is the seam.
    return true;
  }

  /** Replaces each -- and block comment with a space; quoted spans ('', "",
   *  ``, and [] brackets) are copied through untouched. Unterminated
   *  comments and spans extend to the end of the text. */
  static String withoutComments(String sql) {
    StringBuilder stripped = new StringBuilder(sql.length());
    int i = 0, length = sql.length();
    while (i < length) {
      char c = sql.charAt(i);
      if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
        int line = sql.indexOf('\n', i);
        i = line < 0 ? length : line;
        stripped.append(' ');
      } else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
        int comment = sql.indexOf("*/", i + 2);
        i = comment < 0 ? length : comment + 2;
        stripped.append(' ');
      } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
        char quoteEnd = c == '[' ? ']' : c;
        int literal = sql.indexOf(quoteEnd, i + 1);
        int end = literal < 0 ? length : literal + 1;
        stripped.append(sql, i, end);
        i = end;
      } else {
        stripped.append(c);
        i++;
      }
    }
    return stripped.toString();
  }

  // Runs one statement; argsJson is an optional JSON array of bind values.
  @JavascriptInterface
  public String exec(String sql, String argsJson) {
    SQLiteStatement stmt = null;
    try {
      if (!allowed(sql)) throw new IllegalArgumentException("sql_not_allowed");
      stmt = db.compileStatement(sql);
      JSONArray args = argsJson == null || argsJson.isEmpty() ? new JSONArray() : new JSONArray(argsJson);
      bindArgs(stmt, args);
      stmt.execute();
      return new JSONObject().put("ok", true).toString();
    } catch (Exception e) {
      return sqlError(e);
    } finally {
      if (stmt != null) stmt.close();
    }
  }
  // arrayJson: a JSON array of JSON arrays of bind values; `sql` is executed
  // once per inner array.
  @JavascriptInterface
  public String execMany(String sql, String arrayJson) {
    SQLiteStatement stmt = null;
    try {
      JSONArray rows = new JSONArray(arrayJson);
      if (!allowed(sql)) throw new IllegalArgumentException("sql_not_allowed");
      stmt = db.compileStatement(sql);
      for (int r = 0; r < rows.length(); r++) {
        stmt.clearBindings();
        bindArgs(stmt, rows.getJSONArray(r));
        stmt.execute();
      }
      return new JSONObject().put("ok", true).put("count", rows.length()).toString();
    } catch (Exception e) {
      return sqlError(e);
    } finally {
      if (stmt != null) stmt.close();
    }
  }

  @JavascriptInterface
  public String begin() {
    try { db.beginTransaction(); return okJson(); }
    catch (Exception e) { return sqlError(e); }
  }

  @JavascriptInterface
  public String commit() {
    try { db.setTransactionSuccessful(); db.endTransaction(); return okJson(); }
    catch (Exception e) { return sqlError(e); }
  }

  @JavascriptInterface
  public String rollback() {
    try { db.endTransaction(); return okJson(); }
    catch (Exception e) { return sqlError(e); }
  }

  private static void bindArgs(SQLiteStatement stmt, JSONArray args) throws Exception {
    for (int i = 0; i < args.length(); i++) {
      int index = i + 1;
      Object value = args.isNull(i) ? null : args.get(i);
      if (value == null) stmt.bindNull(index);
      else if (value instanceof Integer || value instanceof Long) stmt.bindLong(index, ((Number) value).longValue());
      else if (value instanceof Boolean) stmt.bindLong(index, ((Boolean) value) ? 1 : 0);
      else if (value instanceof Double || value instanceof Float) {
        double n = ((Number) value).doubleValue();
        if (n == Math.rint(n) && !Double.isInfinite(n)) stmt.bindLong(index, (long) n);
        else stmt.bindDouble(index, n);
      }
      else stmt.bindString(index, String.valueOf(value));
    }
  }

  private static String[] sqlArgs(String argsJson) throws Exception {
    if (argsJson == null || argsJson.isEmpty()) return null;
    JSONArray a = new JSONArray(argsJson);
    if (a.length() == 0) return null;
    String[] out = new String[a.length()];
    for (int i = 0; i < a.length(); i++) out[i] = a.isNull(i) ? "" : String.valueOf(a.get(i));
    return out;
  }

  private static String okJson() {
    try { return new JSONObject().put("ok", true).toString(); }
    catch (Exception e) { return "{\"ok\":true}"; }
  }

  private static String sqlError(Exception e) {
    return "{\"ok\":false,\"error\":" +
        JSONObject.quote(e.getMessage() == null ? e.toString() : e.getMessage()) + "}";
  }
}
