package app.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array; an element that is not an object gives null.
 */
public class JsonArray
{
  private final JSONArray array;

  JsonArray(JSONArray array)
  {
    this.array = array;
  }

  public boolean isEmpty()
  {
    return array.length() == 0;
  }

  public JsonObject getObject(int index)
  {
    // optJSONObject gives null both for an index out of range and for a non-object element, so
    // neither case throws.
    JSONObject object = array.optJSONObject(index);
    return object != null ? new JsonObject(object) : null;
  }
}
