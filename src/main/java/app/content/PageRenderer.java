package app.content;

import app.html.StringUtils;
import app.scripture.Document;

/**
 * Builds the HTML page of a document's checkboxes. Clicking box n goes to the link "R-n"; the
 * page's changeCheckbox(n, checked) script sets the box's state without reloading the page.
 */
public class PageRenderer {
    /**
     * The script finds boxes by the "C-" id prefix that render writes; the two must change
     * together.
     */
    private static final String SCRIPT = "<script>"
        + "function changeCheckbox(i,checked){var e=document.getElementById('C-'+i);if(e){e.checked=checked;}}"
        + "</script>";

    public String render(Document document) {
        StringBuilder body = new StringBuilder();
        // Title and labels are escaped, so markup in them shows as text.
        body.append("<div class=\"title\">").append(StringUtils.escapeHtml(document.getEntryName())).append("</div>");
        for (Checkbox checkbox : document.getCheckboxes()) {
            // Ids are ints, so they go into the id and link without escaping.
            body.append("<div><input type=\"checkbox\" id=\"C-").append(checkbox.getId()).append("\"")
                .append(checkbox.isChecked() ? " checked" : "")
                .append(" onclick=\"location.href='R-").append(checkbox.getId()).append("'\"> ")
                .append(StringUtils.escapeHtml(checkbox.getLabel())).append("</div>");
        }
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">" + SCRIPT
            + "</head><body>" + body + "</body></html>";
    }
}
