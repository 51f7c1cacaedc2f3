package app.settings2;

/**
 * How the chapter number is shown at the start of a chapter: as a drop capital, at the top of
 * the page, or not at all.
 */
public enum NumberFormat
{
	DROP_CAP( "drop-cap" ),
	TOP_OF_PAGE( "top-of-page" ),
	NONE( "none" );

	private final String value;

	NumberFormat( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Null or unknown values give null.
	 */
	public static NumberFormat fromValue( String value )
	{
		for ( NumberFormat format : values() )
		{
			if ( format.value.equals( value ) )
			{
				return format;
			}
		}
		// Unlike the other setting enums this gives null, so callers must handle no match.
		return null;
	}
}
