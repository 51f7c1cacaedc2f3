/*
 * Holds one string stored under the key summary and returns it through a read-only getter.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import app.annotations.FieldName;

public class OpenAIChatTextDelta {

    @FieldName("summary")
    private String mSummary;

    /** Constructor. */
    public OpenAIChatTextDelta() {
    }

    public String getSummary() {
        return mSummary;
    }
}
