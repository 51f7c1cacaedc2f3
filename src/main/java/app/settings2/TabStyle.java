package app.settings2;

/**
 * What a tab shows: its image, its text, or both.
 */
public enum TabStyle
{
	IMAGE( "image" ),
	TEXT( "text" ),
	BOTH( "both" );

	private final String value;

	TabStyle( String value )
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
	public static TabStyle fromValue( String value )
	{
		for ( TabStyle style : values() )
		{
			// Comparing from the constant side means a null value matches nothing and gives null
			// instead of throwing.
			if ( style.value.equals( value ) )
			{
				return style;
			}
		}
		return null;
	}
}
