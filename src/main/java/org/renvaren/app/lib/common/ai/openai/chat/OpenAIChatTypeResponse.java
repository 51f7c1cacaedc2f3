/*
 * Holds five string values, each tagged with an external key name. No setter or constructor
 * assigns them, so each stays null until it is set from outside, and getType returns the type
 * string as it is.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import app.annotations.FieldName;

public class OpenAIChatTypeResponse {

    @FieldName("delta")
    private String  mDelta;
    @FieldName("id")
    private String  mId;
    @FieldName("input")
    private String  mInput;
    @FieldName("inputTextDelta")
    private String  mInputTextDelta;
    @FieldName("type")
    private String  mType;

    /** Constructor. */
    public OpenAIChatTypeResponse() {
    }

    public String getDelta() {
        return mDelta;
    }

    public String getId() {
        return mId;
    }

    public String getInput() {
        return mInput;
    }

    public String getInputTextDelta() {
        return mInputTextDelta;
    }

    public String getType() {
        return mType;
    }
}
