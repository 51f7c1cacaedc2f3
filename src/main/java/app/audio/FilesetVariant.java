/*
 * Describes one variant of a fileset: its id, kind, primary flag, access modes and display text.
 * The constructor sets every text field to "" and the kind to NONE. equals compares content field
 * by field, so two variants with different ids but the same content are equal. The kind alone
 * decides isDownloadable and isDownloadOnly.
 */
package app.audio;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import app.html.StringUtils;

public class FilesetVariant {

    private boolean primary;
    private FilesetKind kind;
    private String label;
    /**
     * Expected to hold AccessMode constants; getModes returns this same set, and that is how modes
     * are added, since there is no setter.
     */
    private Set modes; // [download|stream]
    private String filesetId;
    private String title;
    private String description;
    private String version;
    private String note;

    /**
     * The id is stored as given; hasFilesetId reports whether it has text.
     */
    public FilesetVariant(String filesetId) {
        this.filesetId = filesetId;
        this.label = "";
        this.primary = false;
        this.kind = FilesetKind.NONE;
        this.modes = new HashSet();
        this.title = "";
        this.description = "";
        this.version = "";
        this.note = "";
    }

    public Set getModes() {
        return modes;
    }

    public String getNote() {
        return note;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Calls equals on the other variant's strings, so if a setter has put null into one of them
     * this throws. filesetId is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof FilesetVariant) {
            FilesetVariant other = (FilesetVariant) obj;

            // TODO: Ensure equality of all elements
            if (other != null && other.getLabel().equals(getLabel()) && other.getTitle().equals(getTitle()) &&
                other.getDescription().equals(getDescription()) && other.getVersion().equals(getVersion()) &&
                other.getNote().equals(getNote()) && other.isPrimary() == isPrimary() &&
                other.getModes().equals(getModes()) && other.getKind() == getKind()) {

                result = true;
            }
        }

        return result;
    }

    public String getFilesetId() {
        return filesetId;
    }

    public String getLabel() {
        return label;
    }

    public FilesetKind getKind() {
        return kind;
    }

    public boolean hasFilesetId() {
        return StringUtils.hasText(filesetId);
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * FOLDER counts as downloadable but not as download-only; ASSETS and NONE are neither.
     */
    public boolean isDownloadable() {
        // Returns true if this fileset is folder, download or fcbh
        return EnumSet.of(FilesetKind.DOWNLOAD, FilesetKind.FOLDER, FilesetKind.FCBH).contains(kind);
    }

    public boolean isDownloadOnly() {
        // Returns true if this fileset is download or fcbh
        return EnumSet.of(FilesetKind.DOWNLOAD, FilesetKind.FCBH).contains(kind);
    }

    public void setNote(String value) {
        note = value;
    }

    public void setVersion(String value) {
        version = value;
    }

    public void setPrimary(boolean value) {
        primary = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setDescription(String info) {
        description = info;
    }

    public void setLabel(String tag) {
        label = tag;
    }

    public void setKind(FilesetKind value) {
        kind = value;
    }
}
