package app.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import app.html.StringUtils;

/**
 * Holds FilesetVariant elements. The index map can go stale if elements are added or removed
 * through the ArrayList methods directly.
 */
public class FilesetVariantList extends ArrayList {
    // Lookup by list index or by fileset-id through the index map

    private final Map index; // FilesetId => Variant

    public FilesetVariantList() {
        index = new HashMap();
    }

    // Adds a new filset variant to the end of the list
    public FilesetVariant addOfKind(FilesetKind kind) {
        // Build a fileset identifier using format [X][n] where X=method code letter and "n" is the ordinal for that fileset
        String filesetId = buildFilesetId(kind);
        FilesetVariant result = new FilesetVariant(filesetId);

        result.setKind(kind);

        add(result);

        index.put(filesetId, result);

        return result;
    }

    /**
     * A duplicate id replaces the earlier entry in the index, but both stay in the list.
     */
    public FilesetVariant addVariant(String filesetId) {
        FilesetVariant result = new FilesetVariant(filesetId);

        add(result);

        index.put(filesetId, result);

        return result;
    }

    /**
     * Returns the first primary in list order, or null if none is marked.
     */
    public FilesetVariant findPrimary() {
        // Return the element for the fileset-id with the primary mark
        FilesetVariant result = null;
        FilesetVariant entry;
        int len = size();

        for (int i=0; i<len; i++) {
            entry = (FilesetVariant) get(i);

            if (entry.isPrimary()) {
                result = entry;

                break;
            }
        }

        return result;
    }

    /**
     * Falls back to the first element's id, which is "" for an empty list, never null from that
     * branch.
     */
    public String getPrimaryId() {
        // Return the best fileset-id
        String result = null;
        FilesetVariant filesetVariant = findPrimary();

        if (filesetVariant != null) {
            result = filesetVariant.getFilesetId();
        } else {
            // Return first of any type
            result = firstFilesetId();
        }

        return result;
    }

    public String firstFilesetId() {
        String result = "";

        if (!isEmpty()) {
            result = ((FilesetVariant) get(0)).getFilesetId();
        }

        return result;
    }

    /**
     * On an index miss it scans the list and caches the hit, which repairs entries added without
     * going through the index.
     */
    public FilesetVariant findByFilesetId(String filesetId) {
        // Searches the list and returns the matching fileset variant for the matching id
        // Returns null if none found
        FilesetVariant result = null;

        if (StringUtils.hasText(filesetId)) {
            // Check the map first, then search the list
            result = (FilesetVariant) index.get(filesetId);

            if (result == null) {
                FilesetVariant candidate;
                int len = size();

                for (int i=0; i<len; i++) {
                    candidate = (FilesetVariant) get(i);

                    if (candidate.hasFilesetId() && candidate.getFilesetId().equals(filesetId)) {
                        index.put(filesetId, candidate);
                        result = candidate;

                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Count-based, so after a removal the id can collide with a remaining entry. Example: with d1
     * and d2, removing d1 makes the next id "d2" again.
     */
    public String buildFilesetId(FilesetKind kind) {
        // Returns a new fileset-id for a given kind, to be added to the list (not already there)
        return kind.getCode() + (countKind(kind) + 1);
    }

    public boolean hasBothModes() {
        // Returns true if any entry allows both download and stream
        boolean result = false;
        FilesetVariant variant;

        int len = size();

        for (int i = 0; i < len; i++) {
            variant = (FilesetVariant) get(i);

            Set modes = variant.getModes();

            // Modes are compared as AccessMode constants, so string values put into the set would
            // never match.
            if (modes.contains(AccessMode.DOWNLOAD) && modes.contains(AccessMode.STREAM)) {
                result = true;

                break;
            }
        }

        return result;
    }

    /**
     * FCBH entries count only if their modes include DOWNLOAD. FOLDER entries never count.
     */
    public boolean hasDownload() {
        // Returns true if any entry is a download kind or an FCBH entry that allows download
        boolean result = false;
        FilesetVariant variant;
        int len = size();

        for (int i = 0; i < len; i++) {
            variant = (FilesetVariant) get(i);

            if (variant.getKind() == FilesetKind.DOWNLOAD)
            {
                result = true;
                break;
            }
            else if (variant.getKind() == FilesetKind.FCBH && variant.getModes().contains(AccessMode.DOWNLOAD))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Collects the matches first and removes them afterwards, so the loop does not change the list
     * it is walking over.
     */
    public void removeKind(FilesetKind kind) {
        FilesetVariantList replacement = new FilesetVariantList();
        FilesetVariant entry;
        int len = size();

        for (int i=0; i<len; i++) {
            entry = (FilesetVariant) get(i);

            if (entry.getKind() == kind) {
                replacement.add(entry);

                // Remove from the map as well as the current element
                index.remove(entry.getFilesetId());
            }
        }

        removeAll(replacement);
    }

    public int countKind(FilesetKind kind) {
        int len = size();
        int result = 0;
        FilesetVariant item;

        for (int i=0; i<len; i++) {
            item = (FilesetVariant) get(i);

            if (item.getKind() == kind) {
                result += 1;
            }
        }

        return result;
    }

}
