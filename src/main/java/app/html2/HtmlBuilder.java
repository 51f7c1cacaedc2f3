/*
 * Accumulates an HTML document for one of several output formats in the out buffer, with callers
 * driving the order of calls: startDocument resets the buffer and writes the root opening, then
 * head, style, script and body helpers append markup through writeLine. The chosen format decides
 * the space entity, image folder, regex flags, script wrapping and how audio and video links are
 * rendered. Fragment builders such as openDiv and buildDiv share one scratch buffer and return
 * strings, while the append helpers write into a builder the caller passes. Links written in text
 * with brackets and parentheses are turned by renderLinks into anchors, images or audio players.
 */
package app.html2;

import app.audio.IniFile;
import app.audio.BundleItem;
import app.audio.MediaType;
import app.audio.VideoIndex;

import app.config.ColorValue;
import app.config.ThemeColor;

import app.css.Declarations;
import app.css.CssRule;

import app.html.Translator;
import app.html.StringUtils;
import app.html.DateUtils;

import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import app.font.CssUnit;
import app.font.FontFace;
import app.font.FontFaceList;

import app.video.VideoItem;
import app.video.VideoType;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Base class for generating HTML for an application, an HTML book, or an EPUB file
 *
 */
public abstract class HtmlBuilder
{
	// ------------------------ FIELDS -------------------------------

	private ProjectSettingsBase context;
	protected static String lineSeparator = System.getProperty("line.separator");
	/**
	 * Either empty or ending in a slash, as setBaseUrl keeps it, so URLs are formed by plain
	 * concatenation.
	 */
	private String baseUrl = "";
	private String pageTitle = "";

	protected StringBuilder out;
	/**
	 * Reused by resetBuilder for every fragment builder; each result must be taken as a string
	 * before the next such call, because the buffer is cleared each time.
	 */
	private StringBuilder scratch;

	/**
	 * Class of the most recently opened div, updated by appendDivStart, openDivWithId and
	 * buildDiv.
	 */
	protected String currentClass = "";
	private boolean linkRendering = true;
	/**
	 * Compiled lazily on first use, so its flags follow the format in effect at that moment and do
	 * not change if setFormat is called later.
	 */
	private Pattern linkPattern = null;
	/**
	 * File names of audio links rendered since the last startDocument; its size numbers the
	 * generated audio element ids.
	 */
	private List<String> audioSources = null;
	protected OutputFormat format;
	private boolean spacingEnabled = true;
	protected String spaceEntity = "&nbsp;";
	private Locale locale;
	
	// --------------------------- CONSTRUCTORS ---------------------------

	public HtmlBuilder ()
	{
		// APP is the format when none is given.
		init (OutputFormat.APP);
	}

	public HtmlBuilder (OutputFormat format)
	{
		init (format);
	}

	public HtmlBuilder (ProjectSettingsBase context, OutputFormat format)
	{
		this.context = context;
		init (format);
	}
	
	// -------------------------- ACCESSORS ------------------------------
	
	public void setBaseUrl (String value)
	{
		if (StringUtils.isNullOrEmpty(value))
		{
			baseUrl = "";
		}
		else if (value.endsWith("/"))
		{
			baseUrl = value;
		}
		else
		{
			baseUrl = value + "/";
		}
	}
	
	protected ProjectSettingsBase getContext ()
	{
		return context;
	}
	
	protected String getImageDir ()
	{
		// The EPUB path is relative and goes up one folder before Images; an empty result is
		// treated by resolveImagePath as no folder.
		switch (format)
		{
		case PARTIAL_HTML:
		case APP:
			return ProjectSettingsBase.getIllustrationsFolder();
		case HTML:
			return "images";
		case EPUB:
			return "../Images";
		default:
			return "";
		}
	}

	protected String getOutput ()
	{
		return out.toString();
	}
	
	protected StringBuilder getBuffer ()
	{
		// Exposes the live buffer, so anything appended through it lands directly in the document
		// output.
		return out;
	}

	protected Pattern getLinkPattern ()
	{
		if (linkPattern == null)
		{
			// [text](url), with an optional leading ! for images
			linkPattern = compileRegex ("(!?)\\[([^\\[]*?)\\]\\((.*?)\\)");
		}
		return linkPattern;
	}
	
	/**
	 * Keeps only digits and dots before parsing, so "12.5px" gives 12.5; text with no digits, or
	 * with two dots, fails to parse and yields 0.
	 */
	private float parsePixels (String css)
	{
		if (css != null)
		{
			StringBuilder buffer = new StringBuilder (css.length());
			for (int i = 0; i < css.length(); i++)
			{
				char c = css.charAt (i);
				if (Character.isDigit(c) || c == '.')
				{
					buffer.append (c);
				}
			}
			
			try
			{
				return Float.parseFloat(buffer.toString ());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return 0.0f;
	}

	protected boolean isAppFormat ()
	{
		return format == OutputFormat.APP;
	}


	protected boolean isEpub ()
	{
		return format == OutputFormat.EPUB;
	}


	protected boolean isSpacingEnabled ()
	{
		return spacingEnabled;
	}

	public String getTitle ()
	{
		return pageTitle;
	}
	// --------------------------- BUSINESS METHODS -----------------------

	/**
	 * Resolves links that are not audio, image, web, e-mail or telephone links.
	 *
	 * Called by {@link #renderLinks(String, String)}; returning null gives a plain link.
	 */
	protected String resolveLink (String text, String url)
	{
		return null;
	}

	private void init (OutputFormat format)
	{
		out = new StringBuilder ();
		out.setLength (0);
		// The locale is fixed here and used later by formatDate.
		locale = Locale.getDefault ();
		scratch = new StringBuilder ();
		setFormat (format);
		audioSources = new ArrayList<String>();
	}

	protected void startDocument ()
	{
		// Clearing audioSources restarts audio id numbering for each document; PARTIAL_HTML gets
		// no root element at all.
		out.setLength (0);
		audioSources.clear();

		switch (format)
		{
		case PARTIAL_HTML:
			break;
		case APP:
			writeLine ("<html>");
			break;
		case EPUB:
			// EPUB content is XHTML, so it needs the XML declaration and the namespaces.
			writeLine ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writeLine ("<html xmlns=\"http://www.w3.org/1999/xhtml\" " +
					"xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"en\" lang=\"en\">");
			break;
		case HTML:
			writeLine ("<!DOCTYPE html>");
			writeLine ("<html>");
			break;
		}
	}

	/**
	 * Must be paired with closeScript on the same builder, which closes the CDATA section opened
	 * here for EPUB, where a script body is parsed as XML.
	 */
	protected void openScript (StringBuilder sb)
	{
		appendLine (sb, "<script type='text/javascript'>");
		if (getFormat() == OutputFormat.EPUB)
		{
			appendLine (sb, "<![CDATA[");
		}
	}

	protected void writeHoverScript()
	{
	    // Writes two JavaScript function definitions into out without calling them. darkenColor
	    // expands a three-digit hex to six digits, multiplies each channel by the factor and
	    // clamps to 0..255; for example #c86432 at 0.92 gives 184, 92, 46, which is #b85c2e.
	    writeLine("function darkenColor(hex, factor) {");
	    writeLine("    hex = hex.replace('#', '');");
	    writeLine("    if (hex.length === 3) {");
	    writeLine("        hex = hex.split('').map(function(c){ return c + c; }).join('');");
	    writeLine("    }");
	    writeLine("");
	    writeLine("    var r = parseInt(hex.substring(0,2), 16);");
	    writeLine("    var g = parseInt(hex.substring(2,4), 16);");
	    writeLine("    var b = parseInt(hex.substring(4,6), 16);");
	    writeLine("");
	    writeLine("    r = Math.round(r * factor);");
	    writeLine("    g = Math.round(g * factor);");
	    writeLine("    b = Math.round(b * factor);");
	    writeLine("");
	    writeLine("    r = Math.max(0, Math.min(255, r));");
	    writeLine("    g = Math.max(0, Math.min(255, g));");
	    writeLine("    b = Math.max(0, Math.min(255, b));");
	    writeLine("");
	    writeLine("    return '#' + ('0' + r.toString(16)).slice(-2)");
	    writeLine("               + ('0' + g.toString(16)).slice(-2)");
	    writeLine("               + ('0' + b.toString(16)).slice(-2);");
	    writeLine("}");
	    writeLine("");
	    // setupHoverBlocks reads each matched element's computed background, stores a base and a
	    // hover colour in data attributes and swaps them on mouse enter and leave. A background
	    // not in rgb(r, g, b) form, such as an rgba value, or one that is pure black, is treated
	    // as transparent with #EEEEEE on hover.
	    writeLine("function setupHoverBlocks(selector) {");
	    writeLine("    var blocks = document.querySelectorAll(selector);");
	    writeLine("");
	    writeLine("    blocks.forEach(function(el) {");
	    writeLine("        var bg = window.getComputedStyle(el).backgroundColor;");
	    writeLine("        var m = bg.match(/rgb\\((\\d+),\\s*(\\d+),\\s*(\\d+)\\)/);");
	    writeLine("");
	    writeLine("        var baseHex = null;");
	    writeLine("        var hoverHex = null;");
	    writeLine("");
	    writeLine("        if (!m) {");
	    writeLine("            baseHex = 'transparent';");
	    writeLine("            hoverHex = '#EEEEEE';");
	    writeLine("        } else {");
	    writeLine("            var r = parseInt(m[1]);");
	    writeLine("            var g = parseInt(m[2]);");
	    writeLine("            var b = parseInt(m[3]);");
	    writeLine("");
	    writeLine("            if (r === 0 && g === 0 && b === 0 && bg.indexOf('rgba') === -1) {");
	    writeLine("                baseHex = 'transparent';");
	    writeLine("                hoverHex = '#EEEEEE';");
	    writeLine("            } else {");
	    writeLine("                baseHex = '#' +");
	    writeLine("                    ('0' + r.toString(16)).slice(-2) +");
	    writeLine("                    ('0' + g.toString(16)).slice(-2) +");
	    writeLine("                    ('0' + b.toString(16)).slice(-2);");
	    writeLine("                hoverHex = darkenColor(baseHex, 0.92);");
	    writeLine("            }");
	    writeLine("        }");
	    writeLine("");
	    writeLine("        el.dataset.baseBg = baseHex;");
	    writeLine("        el.dataset.hoverBg = hoverHex;");
	    writeLine("");
	    writeLine("        el.addEventListener('mouseenter', function() {");
	    writeLine("            el.style.backgroundColor = el.dataset.hoverBg;");
	    writeLine("        });");
	    writeLine("");
	    writeLine("        el.addEventListener('mouseleave', function() {");
	    writeLine("            if (el.dataset.baseBg === 'transparent')");
	    writeLine("                el.style.backgroundColor = 'transparent';");
	    writeLine("            else");
	    writeLine("                el.style.backgroundColor = el.dataset.baseBg;");
	    writeLine("        });");
	    writeLine("    });");
	    writeLine("}");
	}

	/**
	 * Leaves the div open; the caller closes it, for example with closeDivInto.
	 */
	protected void appendDivStart (StringBuilder sb, String cssClass)
	{
		sb.append (lineSeparator);
		sb.append ("<div class=\"");
		sb.append (cssClass);
		sb.append ("\">");
		currentClass = cssClass;
	}

	protected static void appendSpan (StringBuilder sb, String cssClass, String text)
	{
		sb.append ("<span class=\"");
		sb.append (cssClass);
		sb.append ("\">");
		sb.append (text);
		sb.append ("</span>");
	}

	protected static void appendElement (StringBuilder sb, String tag, String html)
	{
		sb.append ("<").append (tag).append (">");
		sb.append (html);
		sb.append ("</").append (tag).append (">");
	}

	/**
	 * Returns a string copied out of the shared scratch buffer, so it can be combined with strings
	 * that openDiv or buildDiv returned before it.
	 */
	protected String buildTitleSpan (String cssClass, String text)
	{
		StringBuilder sb = resetBuilder();
		appendSpan (sb, cssClass, text);
		return sb.toString();
	}

	protected StringBuilder resetBuilder ()
	{
		scratch.delete (0, scratch.length() );
		return scratch;
	}

	/**
	 * Only EPUB and HTML turn spacingEnabled off; for a format without a case here, such as
	 * PARTIAL_HTML, the previous spaceEntity and spacingEnabled stay as they were.
	 */
	public void setFormat (OutputFormat value)
	{
		format = value;
		switch (value)
		{
		case APP:
			spaceEntity = "&nbsp;";
			spacingEnabled = true;
			break;

		case EPUB:
			// EPUB uses the numeric entity because XHTML does not define &nbsp; without a DTD.
			spaceEntity = "&#160;";
			spacingEnabled = false;
			break;

		case HTML:
			spaceEntity = "&nbsp;";
			spacingEnabled = false;
			break;
		}
	}

	public OutputFormat getFormat ()
	{
		return format;
	}

	public void writeFontFaces (FontFaceList fontFaceList, String relPath, StringBuilder sb)
	{
		writeFontFaceRules (fontFaceList, relPath, sb, false);
	}

	public void writeFontFaceRules (FontFaceList fontFaceList, String relPath, StringBuilder sb, boolean preferWeb)
	{
		// Writes one @font-face rule per font, then one blank line, which is written even when the
		// list is empty. The source URL is baseUrl, then relPath and a slash when relPath is set,
		// then the file: the web file when preferWeb is true and one exists, otherwise the
		// normalized family. With baseUrl "base/", relPath "fonts" and a family normalized to
		// "gentium", src is base/fonts/gentium.
		for (FontFace fontFace : fontFaceList)
		{
			appendLine (sb, "@font-face {");
			String family = fontFace.getFamily ();
			// CSS needs family names that contain spaces to be quoted.
			if (family.contains (" "))
			{
				family = "'" + family + "'";
			}
			appendLine (sb,  "    font-family: " + family + ";");

			String path;
			if (preferWeb)
			{
				path = fontFace.getWebFile (true);
				if (StringUtils.isNullOrEmpty (path))
				{
					path = fontFace.getNormalizedFamily ();
				}
			}
			else
			{
				path = fontFace.getNormalizedFamily ();
			}

			if (StringUtils.isNotNullOrEmpty (relPath))
			{
				path = relPath + "/" + path;
			}

			String url = baseUrl + path;
			String format = fontFace.hasStyle () ? "  format('" + fontFace.getStyle () + "')" : "";

			appendLine (sb, "    src: url('" + url + "')" + format + ";");

			// The two keys are removed from the Declarations object built here before the
			// remaining declarations are written on one line.
			Declarations decls = new Declarations (fontFace.getDeclarations ());
			decls.remove ("font-language");
			decls.remove ("font-features");
			String line = decls.toCssDeclarations (app.css.OutputFormat.SINGLE_LINE);
			if (StringUtils.isNotNullOrEmpty (line))
			{
				appendLine (sb, "    " + line);
			}

			appendLine (sb, "}");
		}

		appendLine (sb, "");
	}

	public void writeColorThemes (ConfigStore configStore, StringBuilder sb)
	{
		List<ThemeColor> themeColors = new ArrayList<ThemeColor>();
		// Each element of getFileList and getResources is cast, so an element of another type
		// throws ClassCastException.
		for (Object theme : configStore.getFileList())
		{
			if (((ThemeColor) theme).isEnabled())
			{
				themeColors.add((ThemeColor) theme);
			}
		}
		// Enabled themes are written from last to first. Each becomes a body rule selected by its
		// name, with one CSS custom property per colour resource, such as --accent: value; taken
		// for that theme.
		for (int i = themeColors.size() - 1; i >= 0; i--)
		{
			ThemeColor themeColor = themeColors.get(i);
			appendLine (sb, "body[data-color-theme=\"" + themeColor.getName() + "\"] {");

			for (Object value : configStore.getResources())
			{
				ColorValue property = (ColorValue) value;
				String line = "--" + property.getName() + ": " + property.getValue(themeColor.getName()) + ";";
				appendLine (sb, line);
			}

			appendLine (sb, "}");
		}
	}

	protected void writeViewportMeta ()
	{
		writeLine ("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1.0, user-scalable=0\">");
	}

	protected boolean containsLink (String text)
	{
		// The cheap check for '[' runs before the regex, and null text gives false.
		return text != null && text.contains ("[") && getLinkPattern().matcher (text).find ();
	}

	protected boolean isAudioFile (String url)
	{
		// Anything starting with http, in any letter case, is never counted as audio even with an
		// audio extension; only mp3, ogg and wav qualify.
		url = url.toLowerCase ();
		if (! url.startsWith ("http"))
		{
			String extension = StringUtils.getExtension (url);
			if (extension != null)
			{
				return extension.equals ("mp3") || extension.equals("ogg") || extension.equals ("wav");
			}
		}

		return false;
	}

	protected boolean isWebLink (String url)
	{
		return url.toLowerCase ().startsWith ("http");
	}

	protected boolean isMailLink (String url)
	{
		return url.toLowerCase ().startsWith ("mailto:");
	}

	protected boolean isTelLink (String url)
	{
		return url.toLowerCase ().startsWith ("tel:");
	}

	public String prefixBaseUrl (String url)
	{
		// A URL that already starts with baseUrl is left alone, which keeps paths from
		// resolveImagePath from being prefixed twice; with an empty baseUrl every URL is
		// unchanged.
		if (StringUtils.isNotNullOrEmpty(url))
		{
			if (! url.startsWith(baseUrl))
			{
				url = baseUrl + url;
			}
		}
		return url;
	}

	protected String resolveImagePath (String imageName)
	{
		// With an empty baseUrl in HTML format, "pic.png" becomes "images/pic.png"; an empty image
		// folder leaves just baseUrl and the name.
		String imageSubDir = getImageDir ();
		String imagePath = StringUtils.isNotNullOrEmpty (imageSubDir) ? imageSubDir + "/" + imageName : imageName;
		return baseUrl + imagePath;
	}
	
	protected String renderLinks (String text, String divCssClass)
	{
		// Replaces every [text](url) match, where group 1 holds an optional !, group 2 the text
		// and group 3 the url. The checks run in this order: audio file, image marked with !, web,
		// mail, telephone, then resolveLink. A match with an empty url is replaced by its bare
		// text, and with link rendering off, links are stripped to their text.
		if (! linkRendering)
		{
			return stripLinks (text);
		}

		Matcher matcher = getLinkPattern().matcher (text);
		StringBuffer sb = new StringBuffer (text.length ());

		while (matcher.find ())
		{
			String flag = matcher.group (1);
			String linkText = matcher.group (2);
			String linkUrl = matcher.group (3);

			if (! StringUtils.isNullOrEmpty (linkUrl))
			{
				if (isAudioFile (linkUrl))
				{
					String link, js, audioTag;
					// APP gets a plain anchor to A- plus the file name, such as A-song.mp3. Other
					// formats add an audio element whose id comes from the source count, so each
					// audio link in a document gets its own id, and play it from onClick.
					if (format == OutputFormat.APP)
					{
						audioTag = "";
						js = "";
						link = "A-" + StringUtils.getFileName (linkUrl);
					}
					else
					{
						audioSources.add (StringUtils.getFileName (linkUrl));
						String audioId = "audio" + StringUtils.zeroPad (audioSources.size(), 3);
						String audioPath = "audio/" + StringUtils.getFileName (linkUrl);
						audioTag = "<audio id=\"" + audioId + "\" src=\"" + audioPath + "\" preload=\"auto\"></audio>";
						js = " onClick=\"document.getElementById('" + audioId + "').play();\"";
						link = "#";
					}
					linkText = audioTag + "<a href=\"" + link + "\"" + js + " class=\"audio-link\">" + linkText + "</a>";
				}
				else if (MediaType.isImageFile (linkUrl) && flag != null && flag.equals ("!"))
				{
					// Only a bare file name is resolved against the image folder and base URL; a
					// path containing a slash is used as written.
					if (! linkUrl.contains ("/"))
					{
						linkUrl = resolveImagePath (linkUrl);
					}
					// The classes are formed by direct concatenation, so divCssClass "note-" gives
					// "note-image-block" and "note-image".
					String linkCssClass = divCssClass + "image-block";
					String imageCssClass = divCssClass + "image";
					linkText = "<div class=\"" + linkCssClass + "\">" +
							"<img class=\"" + imageCssClass + "\" src=\"" + linkUrl +"\"/>" + 
							"</div>";
				}
				else if (isWebLink (linkUrl))
				{
					linkText = "<a href=\"" + linkUrl + "\" class=\"web-link\">" + linkText + "</a>";
				}
				else if (isMailLink (linkUrl))
				{
					linkText = "<a href=\"" + linkUrl + "\" class=\"email-link\">" + linkText + "</a>";
				}
				else if (isTelLink (linkUrl))
				{
					linkText = "<a href=\"" + linkUrl + "\" class=\"tel-link\">" + linkText + "</a>";
				}
				else
				{
					String result = resolveLink (linkText, linkUrl);
					if (result == null)
					{
						linkText = "<a href=\"" + linkUrl + "\" class=\"link\">" + linkText + "</a>";
					}
					else
					{
						linkText = result;
					}
				}
			}

			// quoteReplacement keeps $ and backslashes in the generated HTML from being read as
			// group references.
			matcher.appendReplacement (sb, Matcher.quoteReplacement (linkText));
		}
		matcher.appendTail (sb);
		return sb.toString ();
	}

	protected void closeScript (StringBuilder sb)
	{
		if (getFormat() == OutputFormat.EPUB)
		{
			appendLine(sb, "]]>");
		}
		appendLine (sb, "</script>");
	}

	protected void openBody ()
	{
		writeLine ("<body>");
	}

	protected String scaleCssLength (String length, int scalePercent)
	{
		// Splits the length into a number and a unit, then scales the number by scalePercent /
		// 100. PIXELS, POINTS and PERCENT round to a whole number and the relative units keep at
		// most two decimals: 16 at 150 gives 24, and 1.5 em at 150 gives 2.25 em. Any other unit
		// returns the input unchanged.
		float value = parsePixels (length);
		// Removing digits and dots leaves the unit text, so "1.5em" gives "em".
		String unitCode = StringUtils.removeDigits (length).replace(".", "").trim();
		CssUnit unit = CssUnit.fromSuffix (unitCode);
		value *= scalePercent;
		value /= 100;
		switch (unit)
		{
		case PIXELS:
		case POINTS:
		case PERCENT:
			return Math.round(value) + unit.getSuffix();
		case RELATIVE_EM:
		case RELATIVE_REM:
		case RELATIVE_VH:
		case RELATIVE_VW:
			DecimalFormat df = new DecimalFormat("#.##");
			return df.format(value) + unit.getSuffix();
		}

		return length;
	}

	protected void scaleFontSize (CssRule rule, int scalePercent)
	{
		// Nothing changes at 100 percent or when the rule has no font-size.
		if (scalePercent != 100)
		{
			String fontSize = rule.getValue ("font-size");
			if (StringUtils.isNotNullOrEmpty (fontSize))
			{
				rule.setProperty ("font-size", scaleCssLength (fontSize, scalePercent));
			}
		}
	}

	protected void openBodyWithClass (String cssClass)
	{
		writeLine ("<body class=\"" + cssClass + "\">");
	}

	protected String getPlayButtonImage ()
	{
		String url;
		// In HTML the image folder and baseUrl are added first, so prefixBaseUrl then skips the
		// path; other formats get the bare name with baseUrl in front.
		if (format == OutputFormat.HTML)
		{
			url = resolveImagePath ("video_play_01.png");
		}
		else
		{
			url = "video_play_01.png";
		}
		url = prefixBaseUrl (url);
		return url;
	}

	protected void writeLine (String line)
	{
		out.append (line).append (lineSeparator);
	}

	protected String openDiv (String cssClass)
	{
		return openDivWithId (cssClass, null);
	}

	protected String openDivWithId (String cssClass, String id)
	{
		// Returns only the opening tag, and the caller appends closeDiv; the id attribute is left
		// out when id is null or empty.
		StringBuilder sb = resetBuilder ();

		sb.append ("<div class=\"");
		sb.append (cssClass);
		sb.append ("\"");

		if (StringUtils.isNotNullOrEmpty(id))
		{
			sb.append (" id=\"").append(id).append ("\"");
		}
		sb.append (">");
		currentClass = cssClass;
		return sb.toString ();
	}

	protected String closeDiv ()
	{
		return "</div>";
	}

	protected void closeDivInto (StringBuilder sb)
	{
		sb.append ("</div>");
	}

	protected void appendLine (StringBuilder sb, String text)
	{
		sb.append (text);
		sb.append (lineSeparator);
	}

	protected void writeCharsetMeta ()
	{
		if (format == OutputFormat.EPUB)
		{
			writeLine ("<meta charset=\"utf-8\" />");
		}
		else
		{
			writeLine ("<meta charset=\"utf-8\">");
		}
	}

	protected void openHead ()
	{
		writeLine ("<head>");
	}

	protected void closeHead ()
	{
		writeLine ("</head>");
	}

	protected void closeBody ()
	{
		writeLine ("</body>");
	}

	protected void closeHtml ()
	{
		writeLine ("</html>");
	}

	protected void closeStyle ()
	{
		writeLine ("</style>");
	}

	protected String wrapDivContent (String cssClass, String content)
	{
		return buildDiv (cssClass, null, content);
	}

	protected String buildDiv (String cssClass, String id, String content)
	{
		// Unlike openDivWithId, this starts with a line separator and closes the div around the
		// content.
		StringBuilder sb = resetBuilder ();
		sb.append (lineSeparator);
		sb.append ("<div class=\"");
		sb.append (cssClass);
		sb.append ("\"");

		if (StringUtils.isNotNullOrEmpty(id))
		{
			sb.append (" id=\"").append(id).append ("\"");
		}
		sb.append (">").append (content).append ("</div>");

		currentClass = cssClass;

		return sb.toString ();
	}

	protected void openStyle ()
	{
		writeLine ("<style type=\"text/css\">");
	}

	protected Pattern compileRegex (String pattern)
	{
		// UNICODE_CHARACTER_CLASS is set for every format except APP.
		return Pattern.compile(pattern, isAppFormat() ? 0 : Pattern.UNICODE_CHARACTER_CLASS);
	}

	protected boolean isOptionEnabled (String name)
	{
		// Needs a builder created with a context, because the other constructors leave it null;
		// lookupSetting, resolveText and writeVideo share this requirement.
		return getContext().getApp().getSettings ().getBoolean (name);
	}

	protected void writeVideo (StringBuilder sb, VideoIndex index, String url)
	{
		// A URL that matches a project video gets the full thumbnail block; any other URL is
		// embedded as an iframe, using the address from VideoItem.getVideoUrl.
		VideoItem item = getContext().getActiveProjects().findVideo(url);
		if (item != null)
		{
			writeVideoBlock (sb, item, index);
			return;
		}

		url = VideoItem.getVideoUrl (url, false, getContext().getApp().getSettings ());
		sb.append (lineSeparator);
		sb.append (lineSeparator);
		sb.append (openDiv ("video-block"));
		sb.append (openDiv ("video-container video-16-9"));
		sb.append (lineSeparator);
		sb.append ("  <iframe width=\"420\" src=\"");
		sb.append (url);
		sb.append ("\" ");

		sb.append ("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
		sb.append ("</iframe>");
		sb.append (lineSeparator);
		sb.append (closeDiv ());
		sb.append (closeDiv ());
		sb.append (lineSeparator);
	}

	protected String resolveMediaUrl (VideoItem video)
	{
		String imageFileName = video.getThumbnail ();

		// Only HTML output moves the thumbnail into the image folder; an empty thumbnail name
		// passes through prefixBaseUrl unchanged.
		if (StringUtils.isNotNullOrEmpty (imageFileName) && format == OutputFormat.HTML)
		{
			String path = imageFileName;
			imageFileName = resolveImagePath (path);
		}

		String imageUrl = prefixBaseUrl (imageFileName);
		return imageUrl;
	}

	protected void writeVideoBlock (StringBuilder sb, VideoItem video, VideoIndex videoIndex)
	{
		if (video != null)
		{
			// The element id comes from the video's position in the index, which adds a video it
			// does not contain yet.
			int index = videoIndex.indexOf (video);
			String elementId = "VIDEO" + index;
			String imageUrl = resolveMediaUrl (video);
			String playImage = getPlayButtonImage ();

			sb.append (lineSeparator);
			sb.append (lineSeparator);
			sb.append (openDiv ("video-block"));
			sb.append (lineSeparator);

			String cssClass;

			VideoType type = video.getType ();
			// Most types get a type-specific class plus the 16:9 class; JESUS gets its own class
			// without the ratio class.
			switch (type)
			{
			case VIMEO:
			case DAILY_MOTION:
			case MP4:
			case YOUTUBE:
			case OTHER:
			case HLS_PLAYLIST:
			case GOSPEL_FILM:
				cssClass = "video-container video-" + type.getCssName() + " video-16-9";
				break;
			case JESUS:
				cssClass = "video-container video-jesus";
				break;
			case NONE:
				cssClass = "video-container video-16-9";
				break;
			default:
				cssClass = "video-container";
				break;
			}

			String idAttribute = " id=\"" + elementId + "\"";
			String styleAttribute = " style=\"background-image:url('" + imageUrl + "');\"";
			String classAttribute = " class=\"" + cssClass + "\"";

			sb.append ("<div").append (classAttribute).append (idAttribute).append (styleAttribute).append (">");
			sb.append (lineSeparator);

			// APP output links to VIDEO- plus the index. Other formats call playVideoFile or
			// playOnlineVideo from onClick with the element id and return false, so the # href is
			// not followed. A video with neither a URL nor a local file gets no play link.
			if (isAppFormat ())
			{
				String teleportId = "VIDEO-" + index;
				String href = "href=\"" + teleportId + "\"";
				sb.append ("<a " + href + "><img src=\"" + playImage + "\"/></a>");
				sb.append (lineSeparator);
			}
			else
			{
				if (video.hasUrl ())
				{
					String videoPlayInfo;
					String href;
					if (video.isFileUrl ())
					{
						videoPlayInfo = video.getOnlineUrl();
						href = "href=\"#\" onClick=\"playVideoFile('" + elementId
								+ "', '"+ videoPlayInfo + "'); return false;\"";
					}
					else
					{
						videoPlayInfo = VideoItem.getVideoUrl (video.getOnlineUrl(), true, getContext().getApp().getSettings ());
						href = "href=\"#\" onClick=\"playOnlineVideo('" + elementId
								+ "', '"+ videoPlayInfo + "'); return false;\"";
					}

					sb.append ("<a " + href + "><img src=\"" + playImage + "\"/></a>");
					sb.append (lineSeparator);
				}
				else if (video.hasLocalFile ())
				{
					String videoPlayInfo = "video/" + video.getFilename ();
					String href = "href=\"#\" onClick=\"playVideoFile('" + elementId
							+ "', '"+ videoPlayInfo + "'); return false;\"";

					sb.append ("<a " + href + "><img src=\"" + playImage + "\"/></a>");
					sb.append (lineSeparator);
				}
			}

			sb.append (closeDiv ());
			sb.append (lineSeparator);
			// openDiv's result is appended before buildTitleSpan clears the shared scratch buffer,
			// so the two calls can follow each other safely.
			if (video.hasTitle() && isOptionEnabled("video-show-titles"))
			{
				sb.append (openDiv ("video-title"));
				String summary = video.getTitle();
				String text = buildTitleSpan("video-title", summary);
				sb.append (text);
				sb.append (closeDiv ());
				sb.append (lineSeparator);
			}
			sb.append (closeDiv ());
			sb.append (lineSeparator);
		}
	}

	protected String stripLinks (String text)
	{
		// Keeps only the bracketed text of each link, so "![logo](a.png)" becomes "logo".
		Matcher matcher = getLinkPattern().matcher (text);
		StringBuffer sb = new StringBuffer (text.length ());

		while (matcher.find ())
		{
			String linkText = matcher.group (2);
			matcher.appendReplacement (sb, Matcher.quoteReplacement (linkText));
		}
		matcher.appendTail (sb);
		return sb.toString ();
	}

	protected static String localize (String key)
	{
		return Translator.INSTANCE.translate (key);
	}

	protected static String localizeFormat (String key, Object ...args)
	{
		return Translator.INSTANCE.format (key, args);
	}

	protected String lookupSetting (String section, String name)
	{
		return getContext().getApp().resolveAttribute (section, name);
	}

	protected String resolveText (String key)
	{
		// Uses the prefs entry for the prefs language when it exists and is non-empty, and
		// otherwise falls back to the translator.
		IniFile iniFile = getContext().getApp().getPrefs ();
		String ret = "";
		BundleItem item;
		if (iniFile != null && ((item = iniFile.getSettings(key)) != null) )
		{
			ret = item.getValueOrDefault(iniFile.getLanguage());
		}

		if (StringUtils.isNullOrEmpty (ret))
		{
			ret = localize (key);
		}
		return ret;
	}

	protected String formatDate (Date date)
	{
		String timeString;
		// Today and yesterday show a localized label followed by the time, such as label | 14:05.
		// Older dates show the day, short month name, year and time in the locale captured at
		// construction.
		if (DateUtils.isToday (date))
		{
			DateFormat df = new SimpleDateFormat ("HH:mm", locale);
			timeString = localize ("Date_Today") + " | " + df.format (date);
		}
		else if (DateUtils.isYesterday (date))
		{
			DateFormat df = new SimpleDateFormat ("HH:mm", locale);
			timeString = localize ("Date_Yesterday") + " | " + df.format (date);
		}
		else
		{
			DateFormat df = new SimpleDateFormat ("dd MMM yyyy | HH:mm", locale);
			timeString = df.format (date);
		}
		return timeString;
	}
}
