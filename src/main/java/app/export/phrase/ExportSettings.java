/*
 * Holds the options for one phrase export. The constructor sets the defaults: two auto-detect
 * timing profiles (long 6 to 12 with padding 6, short 3 to 6 with padding 3), alignment and
 * slicing timing turned off, and shift mode PERCENT_50 with rate 50.0. Setters exist for the end
 * characters, book, task, sections flag and structured flag. PhraseTextBuilder reads the end
 * characters, level, format and structured flag from here, and reaches the style sheet through the
 * task's settings.
 */
package app.export.phrase;

import app.audio.RegexRuleList;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.TextLevel;

import java.util.List;

public class ExportSettings {
  /**
   * Raw end-character setting; PhraseTextBuilder.normalizeChars strips its spaces and turns a
   * literal \s into a space.
   */
  private String endChars = "";
  private boolean structured = false;
  private boolean sectionsEnabled = false;
  private BibleSession task = null;
  private Document root = null;
  private BookDocument book = null;
  private List entries = null;
  private ExportFormat format = ExportFormat.NONE;
  private TextLevel level = TextLevel.PHRASE_LEVEL;
  private String language = "eo";
  private String prefix = "";
  private AlignerType aligner = AlignerType.AENEAS;
  private JobMode jobMode = JobMode.MULTIPLE_TASKS;
  private PackagingType packaging = PackagingType.APP_DATA;
  private String suffix = "";
  private final TimingOptions longTiming = new TimingOptions();
  private final TimingOptions shortTiming = new TimingOptions();
  private final TimingOptions alignOptions = new TimingOptions();
  private final TimingOptions sliceOptions = new TimingOptions();
  private ShiftMode rateMode;
  private double rate;

  public ExportSettings() {
    TimingMode auto = TimingMode.AUTO_DETECT;
    longTiming.setMode(auto);
    longTiming.setMinLength(6);
    longTiming.setMaxLength(12);
    longTiming.setPadding(6);

    shortTiming.setMode(auto);
    shortTiming.setMinLength(3);
    shortTiming.setMaxLength(6);
    shortTiming.setPadding(3);

    TimingMode none = TimingMode.NONE;
    alignOptions.setMode(none);
    sliceOptions.setMode(none);

    this.rateMode = ShiftMode.PERCENT_50;
    this.rate = 50.0;
  }

  public String getEndChars() {
    return endChars;
  }

  /**
   * Null when no task is set, in which case adjustTimes leaves every fragment unchanged.
   */
  public RegexRuleList getStyleSheet() {
    return task != null ? task.getSettings().getMeta() : null;
  }

  public TextLevel getLevel() {
    return level;
  }

  public boolean isAeneasFormat() {
    return format == ExportFormat.AENEAS;
  }

  /**
   * True whenever sections are enabled, whatever the format; otherwise only the TAB and AENEAS
   * formats count. flushPending uses this to give each phrase a column suffix.
   */
  public boolean isPhraseFormat() {
    return sectionsEnabled ||
      format == ExportFormat.TAB ||
      format == ExportFormat.AENEAS;
  }

  public boolean isStructured() {
    return structured;
  }

  public void setBook(BookDocument book) {
    this.book = book;
  }

  public void setSectionsEnabled(boolean sectionsEnabled) {
    this.sectionsEnabled = sectionsEnabled;
  }

  public void setStructured(boolean structured) {
    this.structured = structured;
  }

  public void setTask(BibleSession task) {
    this.task = task;
  }

  public void setEndChars(String endChars) {
    this.endChars = endChars;
  }
}
