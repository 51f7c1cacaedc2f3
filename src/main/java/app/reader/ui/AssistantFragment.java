/*
 * Runs an assistant chat inside the web viewer. Page links reach handleLink, where
 * "ASSISTANT-ASK-" starts a question and "ASSISTANT-STOP" stops the running threads. askAssistant
 * stores the prompt in the AI manager's history under "assistant-chat", shows the question in the
 * page and sends the messages. Each streamed reply is posted to the main handler and passed to
 * runOnViewer, which lets the manager turn it into script for the page. Errors clear the pending
 * reply and hide the cursor. loadPage builds the chat bottom bar and starts an empty chat.
 */
package app.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.datamanager.AssistantActivity;
import app.assistant.AssistantContext;
import app.assistant.AssistantFilter;
import app.assistant.AssistantPage;
import app.calculator.AudioBaseFragment;
import app.menu.MenuItemType;
import app.html.StringUtils;
import org.renvaren.app.android.common.components.CustomisedWebView;

public class AssistantFragment extends BaseProjectFragment {

    private void runOnViewer(final String script) {
        // Newlines are replaced so each script logs on one line.
        Log.d("AB-Assistant", script.replace('\n', 'X'));
        BaseAIManager manager = getAiManager();
        if (manager != null) {
            // The manager converts the raw reply into script. An empty result, a missing manager
            // or a missing viewer means nothing runs.
            String preparedScript = manager.getJavaScriptToRunInViewer(script);
            if (StringUtils.hasText(preparedScript)) {
                CustomisedWebView player = getContentView();
                if (player != null) {
                    player.evaluateJavascript(preparedScript, null);
                }
            }
        }
    }

    private BaseAIManager getAiManager() {
        AssistantActivity app = (AssistantActivity) getAppContext();
        // Returns null when there is no application context, and each caller checks for that.
        BaseAIManager manager = (app != null) ? app.getAiManager() : null;
        return manager;
    }

    public static AssistantFragment newInstance() {
        AssistantFragment fragment = new AssistantFragment();
        return fragment;
    }

    private void clearChat() {
        BaseAIManager ai = getAiManager();
        if (ai != null) {
            // Clears the same "assistant-chat" history that askAssistant writes to, so the new
            // page and the stored history start empty together.
            ai.clearChatHistory("assistant-chat");
        }
        AssistantPage task = getLibraryService().createReadingPlanTask();
        // The language is the current font's code, from getProjectId.
        task.setLanguage(getProjectId());
        String html = task.renderNewChat("", "");
        CustomisedWebView player = getContentView();
        player.reset();
        player.loadHtml(html);
    }

    private String getProjectId() {
        return getProject().getSettings().getCurrentFont().getCode();
    }

    private void askAssistant(final String query) {
        // Stops any reply still streaming before a new question starts.
        stopAssistant();

        AssistantContext assistant = getProject().getPromptBuilder();
        String projectId = getProjectId();

        // Without a prompt builder the query is used unchanged.
        String prompt = (assistant != null) ? assistant.applyLanguage(query, projectId) : query;
        BaseAIManager manager = getAiManager();
        if (manager != null) {
            AIProvider provider = (assistant != null) ? assistant.getProvider() : null;

            // A fallback assistant ID is only sent when the provider has none of its own.
            Messages messages = manager.addUserMessageToHistory(
                    "assistant-chat",
                    prompt,
                    (assistant != null && provider != null) && !provider.hasAssistantId()
                            ? assistant.getSystemPrompt() : "");
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onResponseSuccess(String response) {
                    // "[DONE]" ends the stream and finalizes the stored reply. Every response,
                    // "[DONE]" included, is still passed on to the viewer.
                    if ("[DONE]".equals(response)) {
                        manager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        manager.appendAssistantResponse("assistant-chat", response);
                    }
                    AssistantFragment.dispatchChatReply(AssistantFragment.this, response);
                }

                @Override
                public void onResponseError(String response) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    AssistantFragment.dispatchChatReply(AssistantFragment.this, "Error: " + response);
                    evaluateScript("hideCursor();");
                    Log.i("AB-Assistant", "Response Error: " + response);
                }

                @Override
                public void onFailure(String error) {
                    manager.resetPendingAssistantResponse("assistant-chat");
                    AssistantFragment.dispatchChatReply(AssistantFragment.this, error);
                    evaluateScript("hideCursor();");
                    Log.i("AB-Assistant", "Response Failure: " + error);
                }
            };

            CustomisedWebView player = getContentView();
            if (player != null)
                player.evaluateJavascript("addChatQuestion(\"" + AudioBaseFragment.escapeString(query) + "\");", null);
            // Without both a prompt builder and a provider, the question is shown and stored but
            // nothing is sent.
            if (assistant != null && provider != null)
                manager.sendMessages(messages, listener, AssistantFilter.defaultScale(), provider.getAssistantId());
        }
    }

    private void stopAssistant() {
        BaseAIManager manager = getAiManager();
        if (manager != null) {
            manager.stopThreads();
        }
    }

    static void dispatchScript(final AssistantFragment fragment, final String script) {
        fragment.runOnViewer(script);
    }

    static void dispatchChatReply(final AssistantFragment fragment, final String response) {
        fragment.postDispatchScript(response);
    }

    private void postDispatchScript(final String response) {
        // Replies go through the main handler so the viewer is only touched on the main thread.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    AssistantFragment.dispatchScript(AssistantFragment.this, response);
                }
            }
        });
    }

    /**
     * Runs the script in the viewer as it is, on the main thread.
     */
    private void evaluateScript(final String script) {
        // Posted to the main handler for the same reason as replies. Unlike them, the script skips
        // the AI manager's conversion.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                CustomisedWebView player = getContentView();
                if (player != null) {
                    player.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    protected int getBottomPadding(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (hasBottomNav()) {
            return 0;
        }
        return systemBars.bottom;
    }

    @Override
    public int getDefaultFragmentId() {
        return 10;
    }

    @Override
    protected void handleLink(String message) {
        String command = StringUtils.normalize(message.substring(message.lastIndexOf('/') + 1));
        if (command.startsWith("ASSISTANT-ASK-")) {
            // 14 is the length of "ASSISTANT-ASK-". The rest of the segment is decoded, and an
            // empty query is ignored.
            String query = decodeUrl(command.substring(14));
            if (StringUtils.hasText(query)) {
                askAssistant(query);
            }
        } else if (command.startsWith("ASSISTANT-STOP")) {
            stopAssistant();
        }
    }

    @Override
    protected void loadPage() {
        buildBottomNavFor(MenuItemType.CHAT, null);
        // Each page load starts a new, empty conversation.
        clearChat();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MenuItemSelectionListener, which is used for the bottom
        // navigation.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (activity != null) {
            try {
                navListener = (AudioBaseFragment.MenuItemSelectionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnBottomNavigationMenuListener");
            }
        }
    }
}
