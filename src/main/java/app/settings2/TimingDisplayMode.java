package app.settings2;

/**
 * When the audio seek bar is shown: always, only for audio without verse timings, or never.
 */
public enum TimingDisplayMode
{
	SHOW_ALWAYS( "show-always" ),
	SHOW_IF_NO_TIMING_INFO( "show-if-no-timing-info" ),
	SHOW_NEVER( "show-never" );

	private final String value;

	TimingDisplayMode( String value )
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
	public static TimingDisplayMode fromValue( String value )
	{
		for ( TimingDisplayMode mode : values() )
		{
			// Calling equals on the constant's value means a null argument matches nothing and
			// gives null rather than throwing.
			if ( mode.value.equals( value ) )
			{
				return mode;
			}
		}
		return null;
	}
}
