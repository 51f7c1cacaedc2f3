/*
 * Builds the HTML pages of a device access and registration flow (add-user form, access-code
 * input, registration completed, show code, user list) and a CSV export of users. Each render
 * method drives the inherited HtmlBuilder in the same order: start the document, write a head with
 * charset and viewport meta and the style set's CSS, open a body with a page class, write content,
 * close body and html, then return getOutput(). Page texts are bundle items looked up by key in
 * the style set's registry and resolved to the interface locale, with empty text or a bare
 * placeholder when a key is missing. Shared helpers fix punctuation spacing, split text into one
 * div per line, and emit small scripts that navigate to SHARE or SKIP.
 */
package app.access;

import app.audio.AccessSettings;
import app.audio.BundleItem;
import app.audio.DeviceAccessMode;
import app.audio.Setting;
import app.css.CssRule;
import app.html.StringUtils;
import app.html.Translator;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccessHtmlRenderer
    extends HtmlBuilder
{
    /**
     * Captured once from the JVM default at construction and used only by formatDate2, so later
     * changes to the default locale do not affect an existing renderer.
     */
    private final Locale formatLocale;

    public AccessHtmlRenderer(ProjectSettingsBase settings)
    {
        super(settings, OutputFormat.APP);
        this.formatLocale = Locale.getDefault();
    }

    private boolean isCodeRequired(AccessSettings settings)
    {
        return settings.getDeviceMode() == DeviceAccessMode.CODE_REQUIRED;
    }

    /**
     * Skipping is offered only when no access code is required and the "register-allow-skip"
     * setting is true. Both the skip button in renderAddUserPage and writeSkipScript test this, so
     * the button and its listener always appear together.
     */
    private boolean isSkipAllowed(AccessSettings settings)
    {
        return ! isCodeRequired(settings)
            && settings.getSettings().getBoolean("register-allow-skip");
    }

    /**
     * "&" is replaced first so that the ampersands introduced by the later entity replacements are
     * not escaped a second time. Null passes through as null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * The text in the interface language, else the default text, else the first text there is.
     */
    private static String textOf(BundleItem item)
    {
        return item.getValueOrDefault(Translator.INSTANCE.getLocale());
    }

    /**
     * Replaces each %key% in the message with the user's detail for that key, HTML-escaped. A key
     * the user lacks gives "" through DetailList.getDetail. For example "Hi %name%" with name
     * "A<B" becomes "Hi A&lt;B".
     */
    private String replaceUserPlaceholders(String content, UserRecord user)
    {
        // The non-greedy group makes "%a% and %b%" yield the two keys "a" and "b" rather than the
        // single key "a% and %b".
        Matcher m = Pattern.compile("%(.+?)%").matcher(content);
        // A StringBuffer is used because that is the type Matcher.appendReplacement and appendTail
        // accept.
        StringBuffer buffer = new StringBuffer(content.length());
        while (m.find())
        {
            String key = m.group(1);
            // quoteReplacement keeps any "$" or "\" in a detail value literal, so it is not read
            // as a group reference.
            m.appendReplacement(buffer,
                Matcher.quoteReplacement(escapeHtml(user.getDetails().getDetail(key))));
        }
        m.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Must be called between openStyle and closeStyle. It writes each rule of the style set as
     * single-line CSS, handing the same StringBuilder to every toCss call, and then the two fixed
     * rules that the device-id and share-icon blocks use.
     */
    private void writeDeviceIdStyles()
    {
        ConfigStore config = getContext().getApp();
        AccessSettings settings = config.getStylesSet();

        StringBuilder buffer = new StringBuilder();
        for (Object item : settings.getDocuments())
        {
            // getDocuments yields plain objects, so an entry that is not a CssRule fails here with
            // a ClassCastException.
            CssRule rule = (CssRule) item;
            writeLine(rule.toCss(config.getResources(),
                config.getLanguageCode(), app.css.OutputFormat.SINGLE_LINE, buffer));
        }
        writeLine("div.device-id-block { }");
        writeLine(".share-icon-float-right { float: right; overflow:hidden; }");
    }

    /**
     * Defines the function that the share icon's onclick calls in renderAccessInputPage. It
     * navigates to the relative location 'SHARE'.
     */
    private void writeShareDeviceIdScript()
    {
        writeLine("function onShareDeviceId() {");
        writeLine("    window.location.href = 'SHARE';");
        writeLine("}");
    }

    /**
     * The script is emitted only when skipping is allowed, because only then does the page contain
     * skip-button. Without it, getElementById would return null and addEventListener would fail.
     * Since the script runs at once, it must be written after the button, as renderAddUserPage
     * does.
     */
    private void writeSkipScript(AccessSettings settings)
    {
        if (isSkipAllowed(settings))
        {
            writeLine("function onSkipRegistration() {");
            writeLine("    window.location.href = 'SKIP';");
            writeLine("}");
            writeLine("document.getElementById(\"skip-button\")"
                + ".addEventListener(\"click\", onSkipRegistration);");
        }
    }

    private void writeShareAccessCodeScript()
    {
        writeLine("function onShareAccessCode() {");
        writeLine("    window.location.href = 'SHARE';");
        writeLine("}");
    }

    /**
     * Writes nothing when the key is missing or its text is empty. Otherwise the text, with links
     * rendered, is split into lines: each line becomes a text-line div and each empty line becomes
     * a blank-line div holding a non-breaking space, so the vertical spacing of the source text is
     * kept.
     */
    private void writeMessageBlock(AccessSettings settings,
        String key, String cssClass)
    {
        BundleItem item = settings.getRegistry().getSettings(key);
        String content = item != null ? textOf(item) : "";
        if (StringUtils.isNotEmpty(content))
        {
            writeLine("<div class=\"" + cssClass + "\">");
            for (String line: (List<String>) StringUtils.splitLines(renderLinks(content, "")))
            {
                if (StringUtils.isEmpty(line))
                    writeLine("<div class=\"blank-line\">&nbsp;</div>");
                else
                    writeLine("<div class=\"text-line\">"
                        + fixPunctuation(line) + "</div>");
            }
            writeLine("</div>");
        }
    }

    /**
     * Uses a non-breaking space before ?, ! and :, so the mark cannot wrap onto its own line. For
     * example "Ready ?" becomes "Ready&nbsp;?".
     */
    static private String fixPunctuation(String text)
    {
        // Only a single ordinary space directly before the mark is replaced. "Wait  !" becomes
        // "Wait &nbsp;!", still keeping one plain space.
        text = text.replace(" ?", "&nbsp;?");
        text = text.replace(" !", "&nbsp;!");
        text = text.replace(" :", "&nbsp;:");
        return text;
    }

    private String formatDate2(Date date)
    {
        SimpleDateFormat sdf;
        // Gives day, abbreviated month name in formatLocale, year, a bar, then a 24-hour time. A
        // new SimpleDateFormat is made on each call because that class is not thread-safe and must
        // not be shared.
        sdf = new SimpleDateFormat("dd MMM yyyy | HH:mm", formatLocale);
        String dateStr = sdf.format(date);
        return dateStr;
    }

    private String getShareIconName()
    {
        return "ic_share_24_black.png";
    }

    /**
     * Projects the users into a list of CSV lines.
     */
    public List toCsvLines(UserList users)
    {
        // Each user yields one line: every detail value followed by a comma, with empty values
        // giving just the comma so the columns stay aligned, then the date if there is one. For
        // example, details "Ann", "" and "x,y" plus a date give Ann,,"x,y",<date>. Without a date
        // the line ends in a comma.
        List result = new ArrayList();
        StringBuilder b = new StringBuilder();
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (UserRecord user: users)
        {
            // One builder is reused for every user, so it is cleared before each line.
            b.setLength(0);
            ArrayList<Setting> details = user.getDetails();
            for (Setting detail: details)
            {
                if (StringUtils.isNotEmpty(detail.getValue()))
                {
                    // If the value consists of multiple parts delimited
                    // with comma's.
                    if (detail.getValue().contains(","))
                    {
                        b.append("\"");
                        b.append(detail.getValue());
                        b.append("\"");
                    }
                    else
                    {
                        b.append(detail.getValue());
                    }
                }
                // A comma follows every detail, the last one included, so the date lands in a
                // column of its own.
                b.append(',');
            }
            if (user.hasDate())
                b.append(f.format(user.getDate()));
            result.add(b.toString());
        }
        return result;
    }

    // <editor-fold defaultstate="collapsed" desc=" HTML PAGES ">

    /**
     * Returns an HTML-data string for a page, allowing the user to enter his
     * details to register.
     */
    public String renderAddUserPage()
    {
        // The style set provides both the page texts and the form field templates written below.
        AccessSettings settings = getContext().getApp().getStylesSet();
        startDocument();
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        openStyle();
        writeDeviceIdStyles();
        closeStyle();
        closeHead();
        openBodyWithClass("user-add");

        // The top image is optional. An empty or missing setting leaves out the whole image block.
        String imageRelPath = settings.getSettings().getString("top-image");
        if (StringUtils.isNotEmpty(imageRelPath))
        {
            writeLine("<div class=\"image-block\">"
                + "<img class=\"top-image\" src=\""
                + resolveImagePath(imageRelPath)
                + "\" /></div>");
        }

        // <editor-fold defaultstate="collapsed" desc=" TITLE ">

        BundleItem item = settings.getRegistry()
            .getSettings("Access_Add_User_Title");
        String title = item != null ? textOf(item) : "";
        // Unlike the other pages, the title div is written even when the text is empty.
        writeLine(wrapDivContent("title", fixPunctuation(title)));

// </editor-fold>

        writeMessageBlock(settings,
            "Access_Add_User_Message_Top", "message-top");

        writeLine("<div class=\"input-form\">");

        writeLine("<form>");

        FormField field;
        // Each template is cast to FormField and produces a title, an optional description and one
        // input wrapped in an input-field span.
        for (Object f: settings.getTemplates())
        {
            field = (FormField) f;

            writeLine(wrapDivContent("user-detail-title",
                fixPunctuation(textOf(field.getTitle()))));

            if (field.hasDescription())
            {
                writeLine(wrapDivContent("user-detail-description",
                    fixPunctuation(textOf(field.getDescription()))));
            }

            // The input's name and id are "input-" plus the field key. A field with key "email" is
            // therefore submitted as input-email.
            String inputId = "input-" + field.getKey();
            String typeValue = field.getInputType().getValue();
            writeLine("<span class=\"input-field\">");
            // The five plain types become an input whose type attribute is the InputType value
            // (EMAIL_ADDRESS gives type="email"). DROPDOWN_LIST becomes a select with one option
            // per FieldOption.
            switch (field.getInputType())
            {
                case TEXT:
                case NUMBER:
                case EMAIL_ADDRESS:
                case TELEPHONE_NUMBER:
                case URL:
                    // Input text box
                    writeLine("  <input type=\"" + typeValue
                        + "\" class=\"user-detail-input\""
                        + " name=\"" + inputId + "\""
                        + " id=\"" + inputId + "\" autocomplete=\"off\">");
                    break;
                case DROPDOWN_LIST:
                    writeLine("  <select class=\"user-detail-list\" name=\""
                        + inputId + "\" id=\"" + inputId + "\">");
                    String label, value;
                    for (FieldOption option: field.getOptions())
                    {
                        label = textOf(option.getLabel());
                        // An option with no value submits its label text instead. For example
                        // FieldOption("", "Yes") renders as value="Yes".
                        value = option.hasValue() ? option.getValue() : label;
                        writeLine("    <option value=\"" + value + "\">"
                            + label + "</option>");
                    }
                    writeLine("  </select>");
                    break;
            }
            writeLine("</span>");
        }
        // The device-id input appears only in code-required mode and is named device-id, apart
        // from the input- prefix the template fields use.
        if (isCodeRequired(settings))
        {
            writeLine(wrapDivContent("user-detail-title",
                HtmlBuilder.localize("Security_Device_Id")));
            // Input text box
            writeLine("<span class=\"input-field\">");
            writeLine("<input type=\"text\"" + " name=\"" + "device-id"
                + "\"" + " id=\"" + "input-device-id"
                + "\" autocomplete=\"off\">");
            writeLine("</span>");
        }

        writeMessageBlock(settings,
            "Access_Add_User_Message_Bottom", "message-bottom");

        // In code-required mode the submit button reads Submit; otherwise it reads Sign Up.
        String buttonKey = isCodeRequired(settings)
            ? "Button_Submit" : "Button_Sign_Up";
        boolean skipAllowed = isSkipAllowed(settings);
        // The button2 class is used when the skip and submit buttons share the block, and button1
        // when submit stands alone.
        String buttonSize = skipAllowed ? "button2" : "button1";

        writeLine("");
        writeLine("<div class=\"button-block-center\">");

        if (skipAllowed)
        {
            // type="button" keeps the skip button from submitting the form. Its click handler is
            // attached by writeSkipScript.
            writeLine("  <button type=\"button\""
                + " id=\"skip-button\" class=\"" + buttonSize + "\">"
                + HtmlBuilder.localize("Button_Skip") + "</button>");
        }

        writeLine("  <button type=\"submit\""
            + " id=\"submit-button\" class=\"" + buttonSize + "\">"
            + HtmlBuilder.localize(buttonKey) + "</button>");

        writeLine("</div>");

        writeLine("</form>");

        writeLine("</div>");

        // Written after the form so that skip-button already exists when the listener is attached.
        // The script element is written even when it is empty.
        writeLine("<script>");
        writeSkipScript(settings);
        writeLine("</script>");

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Returns an HTML-data string for a page, allowing the user to enter an
     * access-code.
     *
     * @param code The unique device ID
     */
    public String renderAccessInputPage(String code)
    {
        AccessSettings settings = getContext().getApp().getStylesSet();
        startDocument();
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        openStyle();
        writeDeviceIdStyles();
        closeStyle();
        closeHead();
        openBodyWithClass("user-access");

        String imageRelPath = settings.getSettings().getString("top-image");
        if (StringUtils.isNotEmpty(imageRelPath))
        {
            writeLine("<div class=\"image-block\">"
                + "<img class=\"top-image\" src=\""
                + resolveImagePath(imageRelPath)
                + "\" /></div>");
        }

        // <editor-fold defaultstate="collapsed" desc=" INPUT ACCESS HEADER ">

        BundleItem item = settings.getRegistry()
            .getSettings("Access_Input_Title");

        // Here the title div is left out entirely when the text is empty.
        String header = item != null ? textOf(item) : "";
        if (StringUtils.isNotEmpty(header))
            writeLine("<div class=\"title\">" + fixPunctuation(header) + "</div>");

// </editor-fold>

        code = StringUtils.isNotEmpty(code) ? StringUtils.groupCharacters(code, 2) : "";

        // <editor-fold defaultstate="collapsed" desc=" DEVICE-ID ">

        item = settings.getRegistry().getSettings("Access_Input_Info");
        // When the info text is missing, the bare placeholder is used, so the device-id block is
        // still shown on its own. The code was grouped in pairs of characters just above.
        String html = item != null ? textOf(item) : "%device-id%";

        // We need the HTML return from the opening call.
        String blockStyle = openDiv("device-id-block");
        // openDiv and closeDiv return their markup, which is assembled into a string so it can be
        // spliced into the text where %device-id% stands.
        String floatRightStyle = openDiv("share-icon-float-right");
        String image = "<img src=\"" + getShareIconName() + "\" />";
        String clickMethod = "onShareDeviceId()";

        // Create the HTML for the devide-id that the user may hit to share
        // the id.
        StringBuilder b = new StringBuilder();
        // The result is an outer device-id-block div holding a right-floated div with the
        // clickable share icon, followed by the grouped code in a device-id span.
        b.append(blockStyle);
        b.append(floatRightStyle);
        // We put the image in a span for a clickable touch-surface.
        b.append("<span onclick=\"").append(clickMethod).append("\">");
        b.append(image);
        b.append("</span>");
        b.append(closeDiv());
        b.append("<span class=\"device-id\">").append(code).append("</span>");
        b.append(closeDiv());

        // Replace the placeholder with our HTML.
        html = html.replace("%device-id%", b.toString());
        // Links are rendered after the substitution, on the whole text including the inserted
        // block.
        html = renderLinks(html, "");

        // Write the resulting HTML to the page body, honoring the new-lines.
        for (String para: (List<String>) StringUtils.splitLines(html))
        {
            // The inserted block contains no line breaks, so after splitLines it stays whole
            // inside one text-line div.
            if (StringUtils.isEmpty(para))
                writeLine("<div class=\"blank-line\">&nbsp;</div>");
            else
                writeLine("<div class=\"text-line\">"
                    + fixPunctuation(para) + "</div>");
        }

// </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" FORM-INPUT ">

        writeLine("<div class=\"input-form\">");
        writeLine("<form>");
        // The access code is entered in a number input named code.
        writeLine("<div><span class=\"input-field\">"
            + "<input type=\"number\" name=\"code\" id=\"input-access-code\">"
            + "</span></div>");

        writeLine("<div class=\"button-block-center\">"
            + "<button type=\"submit\" id=\"submit-button\""
            + " class=\"button1\">"
            + HtmlBuilder.localize("Button_Submit")
            + "</button>"
            + "</div>");
        writeLine("</form>");
        writeLine("</div>");
        // The app's version name is shown at the foot of the page.
        writeLine("<div class=\"app-version\">"
            + getContext().getVersionName() + "</div>");

        // Defines onShareDeviceId, which the share icon's onclick above calls.
        writeLine("<script>");
        writeShareDeviceIdScript();
        writeLine("</script>");

// </editor-fold>

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Returns an HTML-data string for a page, notifying the user that the
     * registration is complete.
     *
     * @param user Can be {@code null}.
     */
    public String renderRegisteredPage(UserRecord user)
    {
        AccessSettings settings = getContext().getApp().getStylesSet();
        startDocument();
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        openStyle();
        writeDeviceIdStyles();
        closeStyle();
        closeHead();
        openBodyWithClass("user-registered");

        String imageRelPath = settings.getSettings().getString("top-image");
        if (StringUtils.isNotEmpty(imageRelPath))
        {
            writeLine("<div class=\"image-block\">"
                + "<img class=\"top-image\" src=\""
                + resolveImagePath(imageRelPath)
                + "\" /></div>");
        }

        BundleItem item = settings.getRegistry()
            .getSettings("Access_Registration_Completed_Title");

        String title = item != null ? textOf(item) : "";
        if (StringUtils.isNotEmpty(title))
            writeLine("<div class=\"title\">" + fixPunctuation(title) + "</div>");

        item = settings.getRegistry()
            .getSettings("Access_Registration_Completed_Message");

        String message = item != null ? textOf(item) : "";
        // Placeholders are filled only when a user is given. With null, any %key% stays in the
        // text as written. The filling happens before links are rendered and lines are split.
        if (user != null)
            message = replaceUserPlaceholders(message, user);
        for (String para: (List<String>) StringUtils.splitLines(renderLinks(message, "")))
        {
            if (StringUtils.isEmpty(para))
                writeLine("<div class=\"blank-line\">&nbsp;</div>");
            else
                writeLine("<div class=\"text-line\">"
                    + fixPunctuation(para)
                    + "</div>");
        }

        // <editor-fold defaultstate="collapsed" desc=" START BUTTON ">

        writeLine("<div class=\"input-form\">");

        writeLine("<form>");
        // A single submit button labelled Start; the form has no inputs.
        writeLine("<div class=\"button-block-center\">"
            + "<button class=\"button1\" type=\"submit\" id=\"start-button\">"
            + HtmlBuilder.localize("Button_Start")
            + "</button>"
            + "</div>");
        writeLine("</form>");
        writeLine("</div>");

// </editor-fold>

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Returns an HTML-data string for a page, in which the given access-code is
     * shown.
     */
    public String renderShowCodePage(String code)
    {
        AccessSettings settings = getContext().getApp().getStylesSet();
        startDocument();
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        openStyle();
        writeDeviceIdStyles();
        closeStyle();
        closeHead();
        openBodyWithClass("user-access");

        BundleItem item = settings.getRegistry()
            .getSettings("Access_Show_Code_Title");

        String header = item != null ? textOf(item) : "";
        // The title div is written even when the text is empty.
        writeLine("<div class=\"title\">" + fixPunctuation(header) + "</div>");

        // The code is grouped in pairs of characters, as on the access input page.
        code = StringUtils.groupCharacters(code, 2);
        item = settings.getRegistry().getSettings("Access_Show_Code_Message");
        String html = item != null ? textOf(item) : "%access-code%";

        // Unlike the device-id block, the outer div here has an empty class.
        String blockStyle = openDiv("");
        String floatRightStyle = openDiv("share-icon-float-right");
        String image = "<img src=\"" + getShareIconName() + "\" />";
        String clickMethod = "onShareAccessCode()";

        StringBuilder b = new StringBuilder();
        b.append(blockStyle);
        b.append(floatRightStyle);

        // We put the image in a span for a clickable touch-surface.
        b.append("<span onclick=\"").append(clickMethod).append("\">");
        b.append(image);
        b.append("</span>");
        b.append(closeDiv());

        b.append("<span class=\"access-code\">");
        b.append(code);
        b.append("</span>");
        b.append(closeDiv());

        // With the message text missing, the fallback is the bare placeholder, so only the code
        // block appears.
        html = html.replace("%access-code%", b.toString());

        html = renderLinks(html, "");

        // Write the resulting HTML to the page body, honoring the new-lines.
        for (String para: (List<String>) StringUtils.splitLines(html))
        {
            if (StringUtils.isEmpty(para))
                writeLine("<div class=\"blank-line\">&nbsp;</div>");
            else
                writeLine("<div class=\"text-line\">"
                    + fixPunctuation(para)
                    + "</div>");
        }
        writeLine("</div>");

        // Now make sure that the clickMethod is defined as a function.
        writeLine("<script>");
        // Defines onShareAccessCode, which the share icon's onclick calls. It navigates to
        // 'SHARE', as the device-id share does.
        writeShareAccessCodeScript();
        writeLine("</script>");

        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Writes one user-block div per user, holding the non-empty detail values and, when present,
     * the date formatted by formatDate2. It uses no registry texts, and empty detail values leave
     * no div.
     */
    public String renderUserListPage(UserList users)
    {
        startDocument();

        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        openStyle();
        writeDeviceIdStyles();
        closeStyle();
        closeHead();

        openBodyWithClass("user-list");

        for (UserRecord user: users)
        {
            writeLine(openDiv("user-block"));
            ArrayList<Setting> details = user.getDetails();
            for (Setting detail: details)
            {
                if (StringUtils.isNotEmpty(detail.getValue()))
                {
                    // Detail values are escaped before being written into the page.
                    writeLine(wrapDivContent("user-detail", escapeHtml(detail.getValue())));
                }
            }
            if (user.hasDate())
            {
                writeLine(wrapDivContent("user-date", formatDate2(user.getDate())));
            }
            writeLine(closeDiv());
        }

        closeBody();

        closeHtml();
        return getOutput();
    }

// </editor-fold>
}
