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
    JSONArray array = object.optJSONArray(name);
    return array != null ? new JsonArray(array) : null;
  }

  public String getString(String name)
  {
    return object.isNull(name) ? null : object.optString(name, null);
  }
}
