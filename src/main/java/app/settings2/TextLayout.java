package app.settings2;

import app.audio.TextDirection;
import app.css.StyleSheet;
import app.html.ScriptType;
import app.html.StringUtils;

/**
 * The text settings of a book collection or of one book: font family, direction, size, line
 * height, language, keyboard, verse-number style, numeral system and a stylesheet of its own.
 * Every setter marks the layout dirty; a reader of the app definition clears the flag after it
 * has set the loaded value. A layout where nothing has been set is empty.
 */
public class TextLayout
{
	private final StyleSheet styleSheet = new StyleSheet();
	/**
	 * An empty string means no font family is set; isEmpty tests it that way.
	 */
	private String fontFamily = "";
	/**
	 * Kept null while unset, so isEmpty can tell an unset direction from an explicit left to
	 * right; the getter supplies the default.
	 */
	private TextDirection textDirection;
	private int textSize;
	private int lineHeight;
	private String languageCode = "";
	private String keyboardId = "";
	private VerseMarkerType verseNumberStyle;
	private ScriptType numeralSystem;
	/**
	 * Set by every value setter, but not by setBookLevel or by changes made through getStyleSheet.
	 */
	private boolean dirty;
	private boolean bookLevel;

	public StyleSheet getStyleSheet()
	{
		return styleSheet;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily( String value )
	{
		fontFamily = value;
		dirty = true;
	}

	/**
	 * Left to right until a direction is set.
	 */
	public TextDirection getTextDirection()
	{
		return textDirection != null ? textDirection : TextDirection.LEFT_TO_RIGHT;
	}

	public void setTextDirection( TextDirection value )
	{
		textDirection = value;
		dirty = true;
	}

	public boolean isRightToLeft()
	{
		return getTextDirection() == TextDirection.RIGHT_TO_LEFT;
	}

	/**
	 * 0 when no size is set.
	 */
	public int getTextSize()
	{
		return textSize;
	}

	public void setTextSize( int value )
	{
		textSize = value;
		dirty = true;
	}

	/**
	 * 0 when no line height is set.
	 */
	public int getLineHeight()
	{
		return lineHeight;
	}

	public void setLineHeight( int value )
	{
		lineHeight = value;
		dirty = true;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode( String value )
	{
		languageCode = value;
		dirty = true;
	}

	public String getKeyboardId()
	{
		return keyboardId;
	}

	public void setKeyboardId( String value )
	{
		keyboardId = value;
		dirty = true;
	}

	/**
	 * NORMAL until a style is set.
	 */
	public VerseMarkerType getVerseNumberStyle()
	{
		return verseNumberStyle != null ? verseNumberStyle : VerseMarkerType.NORMAL;
	}

	public void setVerseNumberStyle( VerseMarkerType value )
	{
		verseNumberStyle = value;
		dirty = true;
	}

	/**
	 * DEFAULT until a numeral system is set.
	 */
	public ScriptType getNumeralSystem()
	{
		return numeralSystem != null ? numeralSystem : ScriptType.DEFAULT;
	}

	public void setNumeralSystem( ScriptType value )
	{
		numeralSystem = value;
		dirty = true;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty( boolean value )
	{
		dirty = value;
	}

	public boolean isBookLevel()
	{
		return bookLevel;
	}

	public void setBookLevel( boolean value )
	{
		bookLevel = value;
	}

	/**
	 * Writes the ASCII digits of text in the digits of the numeral system, so "3-5" in the
	 * Eastern Arabic system gives "\u0663-\u0665". Other characters are kept.
	 */
	public String formatNumber( String text )
	{
		// Digits of each listed script follow their zero in order, so zero + n gives digit n: in
		// Eastern Arabic, '7' gives U+0660 + 7 = U+0667.
		char zero = digitZero( getNumeralSystem() );
		// ASCII digits, DEFAULT and unlisted systems return the text unchanged; null text is
		// returned as null.
		if ( zero == '0' || text == null )
		{
			return text;
		}
		StringBuilder result = new StringBuilder( text.length() );
		for ( char c : text.toCharArray() )
		{
			// Only '0' to '9' are mapped; digits already in another script and all other
			// characters pass through.
			result.append( c >= '0' && c <= '9' ? ( char ) ( zero + ( c - '0' ) ) : c );
		}
		return result.toString();
	}

	private static char digitZero( ScriptType system )
	{
		switch ( system )
		{
			case BENGALI: return '\u09E6';
			case DEVANAGARI: return '\u0966';
			case EASTERN_ARABIC: return '\u0660';
			case GUJARARTI: return '\u0AE6';
			case GURMUKHI: return '\u0A66';
			case KANNADA: return '\u0CE6';
			case KHMER: return '\u17E0';
			case LAO: return '\u0ED0';
			case LIMBU: return '\u1946';
			case MALAYALAM: return '\u0D66';
			case MONGOLIAN: return '\u1810';
			case MYANMAR: return '\u1040';
			case NKO: return '\u07C0';
			case ORIYA: return '\u0B66';
			case PERSIAN: return '\u06F0';
			case TAMIL: return '\u0BE6';
			case TELUGU: return '\u0C66';
			case THAI: return '\u0E50';
			case TIBETAN: return '\u0F20';
			// Any system not listed keeps ASCII digits.
			default: return '0';
		}
	}

	/**
	 * True while no value has been set and the stylesheet holds no rule.
	 */
	public boolean isEmpty()
	{
		// Tests the raw fields rather than the getters, so a layout that explicitly set a default,
		// such as left to right or NORMAL, is not empty.
		return StringUtils.isEmpty( fontFamily ) && textDirection == null && textSize == 0 && lineHeight == 0
			&& StringUtils.isEmpty( languageCode ) && StringUtils.isEmpty( keyboardId ) && verseNumberStyle == null
			&& numeralSystem == null && styleSheet.isEmpty();
	}
}
