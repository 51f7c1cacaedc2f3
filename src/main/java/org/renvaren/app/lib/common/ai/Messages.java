package org.renvaren.app.lib.common.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The messages of one chat request in order, each a role ("system", "user", "assistant") and its
 * content.
 */
public class Messages extends ArrayList<Map<String, String>> {

    public void add(String role, String content) {
        // LinkedHashMap keeps "role" before "content" when Gson writes the map, giving
        // {"role":…,"content":…}.
        Map<String, String> message = new LinkedHashMap<>();
        message.put("role", role);
        message.put("content", content);
        add(message);
    }
}
