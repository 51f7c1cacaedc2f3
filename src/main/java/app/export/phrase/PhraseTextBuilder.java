/*
 * Turns chapter elements into keyed text fragments and writes fragment text back into the tokens
 * of a book section. collectFragments walks the elements, starting a new verse key at each
 * verse-number marker and, when settings are structured, emitting s and is headings as fragments
 * of their own. Content is flattened to plain text and cut into phrases by splitPhrases, then
 * flushPending chooses the keys by level and format. fillTokenText builds these fragments and
 * matches them to tokens by key, by book plus column name, or by verse key. labelIndex is state
 * shared across calls and reset per chapter and per verse, so the order of flushes decides the
 * phrase suffixes.
 */
package app.export.phrase;

import app.audio.RegexRuleList;
import app.export.fragment.Fragment;
import app.export.fragment.FragmentList;
import app.html.StringUtils;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.Element;
import app.scripture.Segment;
import app.scripture.TextLevel;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.tags.TagParser;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.zalnolio.UsfmMarker;
import app.xml.export.TextExporterBase;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

public class PhraseTextBuilder extends TextExporterBase {
  private final ExportSettings settings;
  private final MarkerMap markerMap;
  private int labelIndex = 0;
  private String endChars;
  private String closeBrackets;
  private String openingQuotes;
  private String closingQuotes;
  private String closingQuotesPlain;
  private String openingQuotesPlain;
  private String letterJoiners;
  private String digitJoiners;

  /**
   * Builds its own settings from the task. End characters come from the resolved
   * "audio-phrase-end-chars" setting, and sections are always enabled, so isPhraseFormat is true.
   * The structured flag follows whether the section's verses have a heading; with no book the
   * section is null and structured stays false.
   */
  public PhraseTextBuilder(
    BibleSession task, Document docx, BookDocument book, Chapter chapter)
  {
    Segment section =
      book != null ? book.getSectionFor(chapter) : null;
    ExportSettings opts =  new ExportSettings();
    String symbols =
      task.resolveSetting(docx, book, "audio-phrase-end-chars");
    opts.setEndChars(symbols);
    opts.setBook(book);
    opts.setTask(task);
    opts.setSectionsEnabled(true);
    if (section != null && section.hasVerses()) {
      VerseList verses = section.getVerses();
      opts.setStructured(verses.hasHeading());
    }

    settings = opts;
    markerMap = task.getSettings().getMarkerMap();
    // Must run after settings is assigned, because it reads the end characters from it.
    initCharSets();
  }

  /**
   * Takes the given settings and marker map as they are; the character sets are derived the same
   * way as in the other constructor.
   */
  public PhraseTextBuilder(ExportSettings opts, MarkerMap styles) {
    settings = opts;
    markerMap = styles;
    initCharSets();
  }

  /**
   * Does nothing when the chapter has no section or the section has no verses. Otherwise every
   * token is refreshed from newly built fragments according to its level.
   */
  public void fillTokenText(BookDocument book, Chapter chapter) {
    Segment section = book.getSectionFor(chapter);
    if (section != null && section.hasVerses()) {
      FragmentList fragments = getFragments(book, chapter);
      VerseList verses = section.getVerses();
      verses.resetAll();
      for (TextToken phrase : section.getVerses()) {
        switch (phrase.getLevel()) {
          case HEADING_LEVEL -> {
            String text = "";
            Fragment fragment = fragments.findFragment(phrase.getKey());
            if (fragment != null) {
              text = fragment.getText();
            }
            phrase.setText(text);
          }
          case PHRASE_LEVEL -> {
            String text = "";
            // A splittable token with no text, or with no fragment under book plus column name,
            // gets no setText call on this path.
            if (phrase.isSplitAllowed()) {
              if (StringUtils.hasText(phrase.getText())) {
                String label = phrase.getBook() + phrase.getColumnName();
                Fragment fragment = fragments.findFragment(label);
                if (fragment != null) {
                  splitPhraseText(section, phrase, fragment.getText());
                }
              }
            } else {
              Fragment fragment = fragments.findFragment(phrase.getKey());
              if (fragment != null) {
                text = fragment.getText();
              }
              phrase.setText(text);
            }
          }
          // Joins, with single spaces, the text of every verse-keyed fragment whose verse key
          // equals the token's getBook(), in list order; with no match the token gets an empty
          // string.
          case VERSE_LEVEL -> {
            StringBuilder buffer = new StringBuilder();
            for (Fragment fragment : fragments) {
              if (StringUtils.isVerseKey(fragment.getKey())) {
                String verseKey = StringUtils.verseKeyOf(fragment.getKey());
                if (phrase.getBook().equals(verseKey)) {
                  if (buffer.length() > 0) {
                    buffer.append(" ");
                  }
                  buffer.append(fragment.getText());
                }
              }
            }
            phrase.setText(buffer.toString());
          }
        }
      }

    }
  }

  /**
   * For a single-file book every chapter goes into one list, with each chapter's keys prefixed by
   * its offset text. Otherwise only the given chapter is collected, with an empty prefix.
   */
  public FragmentList getFragments(BookDocument book, Chapter chapter) {
    if (book.isSingleFilePicture()) {
      return buildAllFragments(book);
    } else {
      // one fragment list per chapter
      return buildFragments(chapter);
    }
  }

  private FragmentList buildFragments(Chapter chapter) {
    FragmentList result = new FragmentList();
    collectFragments(result, chapter, "");
    return result;
  }

  private FragmentList buildAllFragments(BookDocument book) {
    FragmentList result = new FragmentList();
    for (Object item : book.getChapters()) {
      Chapter chapter = (Chapter) item;
      String verse = chapter.getOffsetText();
      collectFragments(result, chapter, verse);
    }
    return result;
  }

  /**
   * Restarts labelIndex and the heading counter for each call. The marker categories of each
   * element decide its role. A verse number flushes the pending phrases under the old key and
   * starts the key prefix plus the element text. A section heading is never content. Only with
   * structured settings and a normalized style of s or is does it flush and add its trimmed value
   * under prefix, style and running index, e.g. s1 then s2.
   */
  private void collectFragments(
    FragmentList result, Chapter chapter, String prefix)
  {
    List<String> buffer = new ArrayList<>();
    boolean isInvisible;
    String contentStyle;
    labelIndex = 0;
    String verse = prefix;
    int headingIndex = 1;
    for (Element elem : chapter.getElements()) {
      contentStyle = elem.getType();
      String content = elem.getValue();
      boolean isContent = true;
      UsfmMarker style = getStyles().get(contentStyle);
      AbstractCollection<MarkerTag> tags = UsfmMarker.categoriesOf(style);
      isInvisible = tags.contains(MarkerTag.INVISIBLE);
      // Phrases from invisible markers end in "#.#"; flushPending strips it and, except at verse
      // level, keys them ".".
      String emptyVerse = isInvisible ? "#.#" : "";
      if (tags.contains(MarkerTag.VERSE_NUMBER)) {
        flushPending(result, verse, buffer);
        verse = prefix + elem.getText();
        buffer.clear();
        // Suffix numbering restarts for each verse, so its first phrase gets index 0.
        labelIndex = 0;
      } else if (tags.contains(MarkerTag.SECTION_HEADING)) {
        isContent = false;
        String level = StringUtils.normalizeStyle(contentStyle);
        boolean matches =
          level.equals("s") || level.equals("is");
        if (settings.isStructured() && matches) {
          // A heading flush does not reset labelIndex, so phrases after a heading in the same
          // verse continue the suffix sequence.
          flushPending(result, verse, buffer);
          buffer.clear();
          String label = prefix + level + headingIndex;
          content = content.trim();
          result.add(label, content);
          headingIndex++;
        }
      }

      if (isContent && StringUtils.hasContent(content)) {
        String plain = normalizeText(toPlainText(content)).trim();
        splitPhrases(plain, buffer, emptyVerse);
      }
    }
    // Emits the phrases left after the last verse number or heading.
    flushPending(result, verse, buffer);
    if (settings.isAeneasFormat()) {
      adjustTimes(result);
    }
  }

  /**
   * One pending phrase keeps the verse key, with no suffix. At verse level all phrases are joined
   * with spaces under the verse key, with markers dropped. Otherwise each phrase gets its own key.
   * Example in phrase format: verse "5" with three phrases gives withSuffix("5", column names for
   * indexes 0, 1 and 2). When neither phrase format nor verse text applies, the first phrase takes
   * the verse key and later ones get "".
   */
  private void flushPending(
    FragmentList result, String verse, List<String> pending)
  {
    if (!pending.isEmpty()) {
      if (pending.size() == 1) {
        String text = pending.get(0);
        // Cuts the text to its length minus the three marker characters.
        if (text.endsWith("#.#")) {
          text = StringUtils.truncate(text, text.length() - 3);
          verse = ".";
        }
        result.add(verse, text.trim());
      } else if (settings.getLevel() == TextLevel.VERSE_LEVEL) {
        StringBuilder buffer = new StringBuilder();
        for (String part: pending) {
          String text = part.trim();
          if (text.endsWith("#.#")) {
            text = StringUtils.truncate(text, text.length() - 3);
          }
          if (buffer.length() > 0) {
            buffer.append(" ");
          }
          buffer.append(text);
        }
        result.add(verse, buffer.toString());
      } else {
        for (String text: pending) {
          String key;
          if (text.endsWith("#.#")) {
            text = StringUtils.truncate(text, text.length() - 3);
            key = ".";
          } else if (settings.isPhraseFormat() || StringUtils.hasText(verse)) {
            String seg = indexLabel(labelIndex);
            key = TextToken.withSuffix(verse, seg);
            labelIndex++;
          } else {
            // phrase numbering:
            key = labelIndex == 0 ? verse : "";
            labelIndex++;
          }

          result.add(key, text.trim());
        }

      }
    }
  }

  /**
   * Runs applyAll over each fragment's text, in place, when the task supplies a style sheet; it is
   * called only for the Aeneas format.
   */
  private void adjustTimes(FragmentList fragments) {
    RegexRuleList styleSheet = settings.getStyleSheet();
    if (styleSheet != null) {
      for (Fragment fragment : fragments) {
        String text = fragment.getText();
        text = styleSheet.applyAll(text, 0);
        fragment.setText(text);
      }
    }
  }

  /**
   * Uses VerseList's column naming, so phrase suffixes follow the same scheme as token column
   * names.
   */
  private String indexLabel(int index) {
    return VerseList.toColumnName(index);
  }

  /**
   * Distributes one text over the tokens of the phrase's book and chapter, moving to the next
   * token when the count of word runs reaches next.getBreakLimit() - 1; the last token takes the
   * remainder.
   */
  private void splitPhraseText(
    Segment section, TextToken phrase, String text)
  {
    // Narrows the tokens to the phrase's book and column name; get(0) is read without a check, so
    // at least one such token is required.
    VerseList verses = section.getVerses();
    String book = phrase.getBook();
    String chapter = phrase.getColumnName();
    verses = verses.selectByBookAndChapter(book, chapter);
    StringBuilder buffer = new StringBuilder();
    TextToken current = verses.get(0);
    TextToken next = verses.next(0);
    boolean inWord = false;
    int index = 0;
    int verse = 1;
    int position = 1;
    while (index< text.length()) {
      char next1 = text.charAt(index);
      buffer.append(next1);
      // Once no next token remains, the rest of the text just accumulates for the current token.
      if (next != null) {
        boolean isJoiner = index < text.length() - 1 &&
        isJoiningChar(text, index + 1, letterJoiners, digitJoiners);
        boolean isEnd = false;
        if (isJoiner) {
          if (!inWord) {
            verse++;
            inWord = true;
          }
        } else if (inWord) {
          inWord = false;
          isEnd = true;
        }
        if (isEnd) {
          // verse starts at 1, goes up at each word start and is never reset. Each limit is
          // therefore compared with the running count over the whole text. Example: with a limit
          // of 4, the second word start makes verse 3, and the end of that word moves the text on
          // to the next token.
          if (verse == next.getBreakLimit() - 1) {
            current.setText(buffer.toString().trim());
            buffer.setLength(0);
            position++;
            current = next;
            next = verses.next(position);
          }
        }
      }
      index++;
    }

    if (current != null) {
      current.setText(buffer.toString().trim());
    }
  }

  /**
   * Cuts the text into phrases at end characters and appends eol to each. Characters inside a tag
   * are copied but never end a phrase; a tag counts only if "<" is followed by a letter and the
   * tag text matches TagParser's pattern.
   */
  private void splitPhrases(
    String source, List<String> result, String eol)
  {
    int len = source.length();
    StringBuilder buffer = new StringBuilder(source.length());
    boolean capitalized = StringUtils.isCapitalized(source);
    boolean inTag = false;

    for (int index = 0; index < len; index++) {
      char chi = source.charAt(index);
      buffer.append(chi);
      if (chi == '<' && !inTag) {
        if (index < len - 1 && Character.isLetter(source.charAt(index + 1))) {
          String tag = TagParser.readTag(source, index);
          inTag = TagParser.getPattern().matcher(tag).matches();
        }
        continue;
      } else if (chi == '>' && inTag) {
        inTag = false;
        continue;
      }
      if (inTag) {
        continue;
      }

      // Needs index past 0 and at least four characters after the end character, so the last four
      // characters never split. This also keeps the lookahead reads at index + 1 and index + 2 in
      // range.
      boolean isEnd = index > 0 && index < len - 4 && isEndChar(chi);

      if (isEnd) {
        // A digit followed by , : ; or . stays inside the phrase when a digit comes next or a
        // space then a digit, e.g. "8,6" or "4. 5".
        if (chi == ',' || chi == ':' || chi == ';' || chi == '.') {
          char chm = source.charAt(index - 1); // never out of range
          if (Character.isDigit(chm)) {
            // handle decimal numbers: 4. 5.1 4.1-4.5, 8,6
            char chn = source.charAt(index + 1);
            char cho = source.charAt(index + 2);
            isEnd = !(Character.isDigit(chn) ||
              chn == ' ' && Character.isDigit(cho));
          }
        }
        if (chi == '!' || chi == '?') {
          // not an end when a letter follows
          char chm = source.charAt(index + 1); // never out of range
          if (Character.isLetter(chm)) {
            isEnd = false;
          }
        }
      }

      if (isEnd) {
        // The space itself is not kept. Stepping index back lets the loops below re-examine the
        // space as a lead-in to a quote or bracket, and then skip it.
        if (chi == ' ') {
          index--;
          buffer.setLength(buffer.length() - 1);
        } else if (chi == '\u0591') {
          // include the following letters
          while (index < len - 1) {
            char chn = source.charAt(index + 1);
            if (!Character.isAlphabetic(chn)) {
              break;
            }
            buffer.append(source.charAt(index + 1));
            index++;
          }
        }

        // include closing quotes, brackets and whitespace surrounding quotes
        for (
          boolean hasNext2 = (index < len - 1);
          hasNext2 && index < len - 1;
          hasNext2 = index < len - 1)
        {
          // Absorbs the next character if it is a quote for this text's case, a closing bracket, a
          // non-space end character or ">". It also absorbs a space together with a following
          // plain quote, closing bracket or ">". The quote set is the opening set when the source
          // is capitalized and the closing set otherwise. Example: in "go!” Then", the ” stays
          // with "go!".
          chi = source.charAt(index + 1);

          boolean hasNext3 = index < len - 2;
          // 0 when nothing follows; it belongs to none of the sets, so the space is not combined.
          char cdo = hasNext3 ? source.charAt(index + 2) : 0;
          boolean combine =
            isQuote(capitalized, chi) || isCloseBracket(chi) ||
            chi != ' ' && isEndChar(chi) || chi == '>' ||
              chi == ' ' && (
                isQuotePlain(capitalized, cdo) || isCloseBracket(cdo) ||
                  cdo == '>');
          if (combine) {
            if (chi == ' ') {
              buffer.append(chi);
              buffer.append(cdo);
              index += 2;
            } else {
              buffer.append(chi);
              index++;
            }
          } else {
            break;
          }
        }

        // skip spaces after the phrase end
        for (boolean hasNext2 = (index < len - 1); hasNext2; hasNext2 = index < len - 1) {
          chi = source.charAt(index + 1);
          if (chi == ' ') {
            index++;
          } else {
            break;
          }
        }

        // Skips emitting when the removal of a space end has left the buffer empty.
        if (buffer.length() > 0) {
          buffer.append(eol);
          result.add(buffer.toString());
          buffer.setLength(0);
        }
      }
    }

    // The rest of the text, including the last four characters, becomes the final phrase.
    if (buffer.length() > 0) {
      buffer.append(eol);
      result.add(buffer.toString());
    }
  }

  /**
   * Letters, digits and StringUtils word characters always join. A letter joiner joins only
   * between two letters, like the apostrophe in "don't". A digit joiner joins only between two
   * digits, like the comma in "8,6". Neither kind joins at the first or last index.
   */
  public static boolean isJoiningChar(
    String source, int index, String letterSymbols, String digitSymbols)
  {
    char chi = source.charAt(index);

    if (Character.isLetterOrDigit(chi)) {
      return true;
    }
    if (StringUtils.isWordChar(chi)) {
      return true;
    }
    if (letterSymbols.indexOf(chi) >= 0) {
      // joins only between two letters
      if (index > 0 && index < source.length() -1) {
        char chm = source.charAt(index - 1);
        char chn = source.charAt(index + 1);
        if (Character.isLetter(chm) && Character.isLetter(chn)) {
          return true;
        }
      }
    } else if (digitSymbols.indexOf(chi) >= 0) {
      if (index > 0 && index < source.length() - 1) {
        char chm = source.charAt(index - 1);
        char chn = source.charAt(index + 1);
        if (Character.isDigit(chm) && Character.isDigit(chn)) {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isCloseBracket(char chi) {
    return closeBrackets.indexOf(chi) >= 0;
  }

  /**
   * Picks the opening quote set when the text is capitalized and the closing set otherwise.
   */
  private boolean isQuote(boolean capitalized, char chi) {
    String seek = capitalized ? openingQuotes : closingQuotes;
    return seek.indexOf(chi) >= 0;
  }

  private boolean isQuotePlain(boolean capitalized, char chi) {
    String seek = capitalized ? openingQuotesPlain : closingQuotesPlain;
    return seek.indexOf(chi) >= 0;
  }

  private boolean isEndChar(char chi) {
    return endChars.indexOf(chi) >= 0;
  }

  /**
   * The plain quote sets leave out the straight double quote, so a quote after a space is absorbed
   * only when it is typographic.
   */
  private void initCharSets() {
    String endChars = settings.getEndChars();
    this.endChars = normalizeChars(endChars);
    this.closingQuotes = "’”»›\"";
    this.closingQuotesPlain = "’”»›";
    this.closeBrackets = ")]";
    this.openingQuotes = "‘“«‹\"";
    this.openingQuotesPlain = "‘“«‹";
    this.letterJoiners = ".-'’";
    this.digitJoiners = ".,:-;";
  }

  /**
   * Spaces are removed before \s is expanded, so only \s yields a space; for example ". ! \s"
   * becomes ".! " before cleanText.
   */
  public static String normalizeChars(String endChars) {
    // the settings field may contain a literal \s for a space
    endChars = endChars.replace(" ", "");
    endChars = endChars.replace("\\s", " ");
    return StringUtils.cleanText(endChars);
  }

  private MarkerMap getStyles() {
    return markerMap;
  }
}
