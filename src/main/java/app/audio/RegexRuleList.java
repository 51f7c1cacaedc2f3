package app.audio;

import java.util.ArrayList;

/**
 * Raw list of RegexRule items. The list starts disabled, but applyAll does not check that flag;
 * callers must.
 */
public class RegexRuleList extends ArrayList
{
	private boolean enabled;
	private boolean modified;

	public RegexRuleList ()
	{
		super();
		this.enabled = false;                    // By default new rule lists are disabled
	}

	public RegexRule addRule (String pattern)
	{
		RegexRule rule = new RegexRule(pattern);
		this.add(rule);
		return(rule);
	}

	/**
	 * Runs rules in list order, each on the previous output, and skips disabled rules.
	 */
	public String applyAll (String input, int flags)
	{
		String output = input;
		for (Object item : this)
		{
			RegexRule rule = (RegexRule)item;
			if (rule.isEnabled())
				output = rule.apply(output, flags);
		}
		return(output);
	}

	public boolean isEnabled ()
		{ return(this.enabled); }

	public void setEnabled (boolean enabled)
		{ this.enabled = enabled; }

	public boolean isModified ()
		{ return(this.modified); }

	/**
	 * Marks whether the rules were changed since they were read from the app definition.
	 */
	public void setModified (boolean modified)
		{ this.modified = modified; }
}
