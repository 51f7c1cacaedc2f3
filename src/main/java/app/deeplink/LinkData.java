/*
 * Splits a URL string into scheme, host and path with a regex and classifies it: an http or https
 * scheme gives URL, any other scheme gives CUSTOM_URI, and text with no match stays NONE.
 */
package app.deeplink;

import app.html.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkData {
    private LinkType type;
    private String url;
    private String scheme;
    private String host;
    private String path;

    public LinkData(String url) {
        this.url = url;
        this.type = LinkType.NONE;

        // scheme://host/path
        Pattern uriPattern = Pattern.compile("([a-z][a-z0-9-.+]*)://([\\w-.]*)(/.*)?");
        Matcher matcher = uriPattern.matcher(url);

        if (matcher.find()) {
            this.scheme = matcher.group(1);
            this.host = matcher.group(2);
            this.path = matcher.group(3);
        }

        // With no match the scheme stays null, hasScheme is false, and the type keeps its NONE
        // default.
        if (this.hasScheme()) {
            if (this.scheme.equalsIgnoreCase("http") || this.scheme.equalsIgnoreCase("https")) {
                this.type = LinkType.URL;
            }
            else {
                this.type = LinkType.CUSTOM_URI;
            }
        }
    }

    public LinkType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasScheme() {
        return StringUtils.isNotEmpty(this.scheme);
    }

    public void setType(LinkType type) {
        this.type = type;
    }
}
