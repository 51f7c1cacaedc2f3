package app.html;

import java.util.ArrayList;

/**
 * Downloads in the order they run; the head is the active one.
 */
public class DownloadQueue extends ArrayList<DownloadItem>
{
}
