package app.settings2;

/**
 * The part a tab plays in a page sequence: the main text, a text in another language, or the
 * assistant.
 */
public enum SectionRole
{
	/**
	 * One role per tab; the declared order sets ordinal() and values() order.
	 */
	MAIN,
	OTHER,
	ASSISTANT
}
