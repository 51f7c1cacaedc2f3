/*
 * Raw list of LinkData entries; addLink replaces the type parsed from the URL with the given one,
 * and findLinkByType returns the first entry of a type or null.
 */
package app.deeplink;

import java.util.ArrayList;

public class LinkList extends ArrayList {

    public void addLink(String url, LinkType type) {
        LinkData datum = new LinkData(url);
        datum.setType(type);
        this.add(datum);
    }

    public LinkData findLinkByType(LinkType linkType) {
        for (Object o : this) {
            LinkData linkData = (LinkData) o;
            LinkType type = linkData.getType();
            if (type == linkType) {
                return linkData;
            }
        }
        return null;
    }

}
