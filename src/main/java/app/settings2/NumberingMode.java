package app.settings2;

/**
 * How footnote and cross-reference callers are labelled: as the text gives them, with letters a
 * to z, with one custom symbol, or with a custom sequence.
 */
public enum NumberingMode
{
	DEFAULT( "default" ),
	ABC( "abc" ),
	CUSTOM_SYMBOL( "custom-symbol" ),
	CUSTOM_SEQUENCE( "custom-sequence" );

	private final String value;

	NumberingMode( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The caller shown when the custom-symbol mode is given no symbol.
	 */
	public String getSymbol()
	{
		// Every constant returns the same "*", not only CUSTOM_SYMBOL.
		return "*";
	}

	/**
	 * Null or unknown values give DEFAULT.
	 */
	public static NumberingMode fromValue( String value )
	{
		for ( NumberingMode mode : values() )
		{
			// Exact, case-sensitive match of the stored value.
			if ( mode.value.equals( value ) )
			{
				return mode;
			}
		}
		return DEFAULT;
	}
}
