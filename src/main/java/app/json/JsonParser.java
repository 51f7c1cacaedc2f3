package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON text whose root is an object.
 */
public class JsonParser
{
  /**
   * Null when the text is not a JSON object.
   */
  public JsonObject parse(String json)
  {
    try {
      return new JsonObject(new JSONObject(json));
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }
}
