package app.settings2;

/**
 * How verse numbers are drawn in the text.
 */
public enum VerseMarkerType
{
	NORMAL( "normal" ),
	END_OF_AYAH( "end-of-ayah" );

	private final String value;

	VerseMarkerType( String value )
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
	public static VerseMarkerType fromValue( String value )
	{
		for ( VerseMarkerType type : values() )
		{
			// Comparing from the constant side lets a null value give null instead of throwing.
			if ( type.value.equals( value ) )
			{
				return type;
			}
		}
		return null;
	}
}
