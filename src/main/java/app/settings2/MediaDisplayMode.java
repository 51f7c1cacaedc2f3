package app.settings2;

/**
 * Whether images or videos are shown in the Bible text.
 */
public enum MediaDisplayMode
{
	NORMAL( "normal" ),
	HIDDEN( "hidden" );

	private final String value;

	MediaDisplayMode( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Null or unknown values give NORMAL.
	 */
	public static MediaDisplayMode fromValue( String value )
	{
		for ( MediaDisplayMode mode : values() )
		{
			// Matching is exact and case-sensitive: "Hidden" gives NORMAL.
			if ( mode.value.equals( value ) )
			{
				return mode;
			}
		}
		return NORMAL;
	}
}
