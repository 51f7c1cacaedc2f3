package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object; missing members give null.
 */
public class JsonObject
{
  private final JSONObject object;

  JsonObject(JSONObject object)
  {
    this.object = object;
  }

  public JsonArray getArray(String name)
  {
    // A member that is present but not an array gives null, the same as a missing one.
    JSONArray array = object.optJSONArray(name);
    return array != null ? new JsonArray(array) : null;
  }

  public JsonObject getObject(String name)
  {
    JSONObject member = object.optJSONObject(name);
    return member != null ? new JsonObject(member) : null;
  }

  /**
   * False when the member is missing or not a boolean.
   */
  public boolean getBoolean(String name)
  {
    return object.optBoolean(name, false);
  }

  public String getString(String name)
  {
    // isNull is true for a missing member and for JSON null, and both give null. A number comes
    // back in its text form, such as "5".
    return object.isNull(name) ? null : object.optString(name, null);
  }
}
