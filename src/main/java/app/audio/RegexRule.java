/*
 * Holds one regex find-and-replace rule. apply compiles the pattern when first needed and caches
 * it together with the flags used. setPattern and setReplacement clear that cache. The constructor
 * files its argument in the replacements bundle under the default name, while the pattern field
 * starts as "" until setPattern is called.
 */
package app.audio;

import app.html.StringUtils;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexRule
{
	private String             pattern;
	private BundleItem         replacements;
	private String             replacement;
	private Pattern            compiled = null;
	private int                flags = 0;
	private boolean            enabled;

	public RegexRule (String pattern)
	{
		this.replacements = new BundleItem();
		if (StringUtils.hasText(pattern))
			this.replacements.addEntry(BundleItem.defaultName, pattern);
		this.pattern = "";
		this.replacement = "";
		this.enabled = true;                 // By default new rules are enabled
	}

	/**
	 * Clearing the cache makes the next apply compile afresh.
	 */
	private void resetCompiled ()
	{
		this.compiled = null;
		this.flags = 0;
		return;
	}

	/**
	 * Recompiles when there is no cached pattern or when the flags differ from the last call. In
	 * the replacement text, \N becomes the $N group reference; \n, \r and \t not preceded by a
	 * backslash become real control characters; the result then goes through unescape. Example:
	 * replacement "\1." on pattern "(a)" turns "ab" into "a.b". A bad pattern, or a group number
	 * above the group count, returns the input unchanged. An empty pattern matches at every
	 * position, so "ab" with "-" gives "-a-b-".
	 */
	public String apply (String input, int flags)
	{
		try
		{
			String output;
			if (this.compiled == null || flags != this.flags)
			{
				this.flags = flags;
				this.compiled = Pattern.compile(this.pattern, flags);
			}

			output = this.compiled.matcher(input)
				.replaceAll(app.html.StringUtils.unescape(this.replacement
					.replaceAll("\\\\(\\d)", "\\$$1")
					.replaceAll("(?<!\\\\)\\\\n", "\n")
					.replaceAll("(?<!\\\\)\\\\r", "\r")
					.replaceAll("(?<!\\\\)\\\\t", "\t")));
			return(output);
		}
		catch (PatternSyntaxException ex)
		{
		}
		catch (IndexOutOfBoundsException ex)
		{
		}
		return(input);
	}

	public String getPattern ()
		{ return(this.pattern); }

	public BundleItem getReplacements ()
		{ return(this.replacements); }

	public String getReplacement ()
		{ return(this.replacement); }

	public boolean hasReplacements ()
		{ return(this.replacements != null && !this.replacements.isEmpty()); }

	public boolean isEnabled ()
		{ return(this.enabled); }

	public void setEnabled (boolean enabled)
		{ this.enabled = enabled; }

	public void setPattern (String pattern)
	{
		this.pattern = pattern;
		resetCompiled();
		return;
	}

	public void addReplacement (String key, String value)
		{ this.replacements.putEntry(key, value); }

	public void setReplacement (String value)
	{
		this.replacement = value;
		resetCompiled();
		return;
	}
}
