/*
 * Shows a web page for entering an access code and turns the links that page opens into actions on
 * an AccessCodeListener. The listener must be set before the window is ready, because the page is
 * rendered from its current code. A link carrying "code=" is checked by the listener and is either
 * accepted or answered with an error message. A "SHARE" link shares the code as text, and any
 * other link goes to the base dialog. Closing the dialog, or clicking on the error message,
 * dismisses it and reports a cancel.
 */
package app.calculator;

import app.audio.AccessSettings;
import app.common.ShareHelper;
import app.html.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.ClickCallback;

public class AccessCodeDialog
  extends BaseWebDialog
{

    /**
     * Stays null until setListener is called; shareCode, onClosed, onWindowReady and openLink all
     * call it directly, so it has to be set before the dialog is shown.
     */
    private AccessCodeListener listener = null;


    private AccessSettings getStrings()
    {

        return getProject().getApp().getStylesSet();

    }


    public static AccessCodeDialog newInstance(int fragmentId)
    {

        AccessCodeDialog dialog = new AccessCodeDialog();

        BaseWebDialog.initArguments(dialog, fragmentId);

        return dialog;

    }


    private void shareCode()
    {

        // The shared text is the code prefixed with "ID: ", so code "A7" is sent as "ID: A7".
        String code = listener.getCode();

        ShareHelper shareHelper = new ShareHelper(getActivity(), getProject());
        shareHelper.shareText(localize("Share_Via"), "ID: " + code);

    }


    @Override
    protected boolean isSecure()
    {

        return false;

    }


    @Override
    protected boolean isShareable()
    {

        return false;

    }


    @Override
    protected void onClosed()
    {

        dismiss();
        listener.onCancel();

    }


    public void setListener(AccessCodeListener listener)
    {

        this.listener = listener;

    }


    @Override
    protected void onWindowReady()
    {

        String html = getApp().getDataManager().createFileManager().renderAccessInputPage(listener.getCode());
        getWebView().setScrollbarFadingEnabled(false);
        getWebView().reset();
        getWebView().loadHtml(html);

    }


    @Override
    protected void openLink(String url)
    {

        // Matching runs on the decoded URL, while the base handler below still receives the raw
        // one.
        String action = StringUtils.decodeUrl(url);

        if(action.contains("code="))
        {

            // Only the first run of word characters after "code=" is taken, so "code=ab12&x=1"
            // yields "ab12".
            Matcher matcher = Pattern.compile("code=(\\w+)").matcher(action);
            if(matcher.find())
            {

                String code = matcher.group(1);

                if(listener.isValidCode(code))
                {

                    // The dialog is dismissed before the listener hears of the accepted code.
                    dismiss();
                    listener.onCodeAccepted(code);

                }

                else
                    showMessage("", getStrings().getRegistry().getSectionValue("Access_Code_Incorrect"), new ClickCallback()
                    {

                        @Override
                        public void onClick()
                        {

                            dismiss();
                            listener.onCancel();

                        }

                    });

            }

        }

        else
            if(action.equals("SHARE"))
                shareCode();

            else
                super.openLink(url);

    }


    public interface AccessCodeListener
    {

        String getCode();


        void onCodeAccepted(String code);


        boolean isValidCode(String code);


        void onCancel();

    }

}
