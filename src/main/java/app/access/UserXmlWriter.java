/*
 * Writes users as XML in the shape UserXmlHandler reads: a users root, one user element per record
 * with an optional date attribute, and a detail element per key/value pair. writeXml keeps only
 * users whose date falls on the given day according to DateUtils.isSameDay. fileNameForDate gives
 * the matching per-day name in the form u-yyyy-MM-dd.xml.
 */
package app.access;

import app.audio.Setting;
import app.html.DateUtils;
import app.html2.HtmlWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserXmlWriter
    extends HtmlWriter
{
    public static String fileNameForDate(Date date)
    {
        return "u-"
            + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
            + ".xml";
    }

    // Escapes the characters that would break an XML attribute value.
    private static String escapeXml(String text)
    {
        if (text == null)
            return null;
        // "&" is replaced first so the ampersands from the later replacements stay intact.
        // Apostrophes are left as they are, since every attribute is written in double quotes.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    public String writeXml(UserList users, Date date)
    {
        // Clears earlier output so that one writer can produce several documents.
        reset();
        appendLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        appendLine("<users>");
        for (UserRecord user: users)
        {
            if (! DateUtils.isSameDay(user.getDate(), date))
                continue;
            // Same pattern that UserXmlHandler parses.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            appendIndented(1,
                "<user"
                    + (user.hasDate() ? " date=\"" + f.format(user.getDate()) + "\"" : "")
                    + ">");
            for (Setting detail: user.getDetails())
            {
                appendIndented(2, "<detail"
                    + " code=\"" + escapeXml(detail.getKey()) + "\""
                    + " value=\"" + escapeXml(detail.getValue()) + "\""
                    + "/>");
            }
            appendLine("</user>");
        }
        appendLine("</users>");
        return getResult();
    }
}
