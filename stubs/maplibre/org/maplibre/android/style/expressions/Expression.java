// Stand-in for MapLibre Native Android's Expression, written from the app's calls.
package org.maplibre.android.style.expressions;

import org.json.JSONObject;

/** An operator with arguments, or a literal value (operator null); toString gives the JSON form. */
public class Expression {
  private final String operator;
  private final Object[] args;

  private Expression(String operator, Object... args) {
    this.operator = operator;
    this.args = args;
  }

  public static Expression get(String key) { return new Expression("get", new Expression(null, key)); }

  @Override
  public String toString() {
    if (operator == null) return args[0] instanceof String ? JSONObject.quote((String) args[0]) : String.valueOf(args[0]);
    StringBuilder s = new StringBuilder("[").append(JSONObject.quote(operator));
    for (Object a : args) s.append(", ").append(a);
    return s.append("]").toString();
  }
}
