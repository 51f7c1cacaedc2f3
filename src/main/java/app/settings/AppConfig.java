/*
 * Names four app builder types, each with a short code and a display name, and maps text back to a
 * type. The static initializer puts both strings of every constant into one shared map, so
 * fromCode accepts either "RAB" or "Reading App Builder" and returns RAB.
 */
package app.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum AppConfig
{
	SAB( "SAB", "Scripture App Builder" ),
	RAB( "RAB", "Reading App Builder" ),
	DAB( "DAB", "Dictionary App Builder" ),
	KAB( "KAB", "Keyboard App Builder" );
	
	private static final Map codeMap;
	
	private final String code;
	private final String displayName;
	
	AppConfig( String code, String displayName )
	{
		this.code = code;
		this.displayName = displayName;
	}
	
	// Every type can be looked up by its code and by its display name
	static
	{
		codeMap = new HashMap();
		EnumSet set = EnumSet.allOf( AppConfig.class );
		Iterator iterator = set.iterator();
		while ( iterator.hasNext() )
		{
			AppConfig type = ( AppConfig )iterator.next();
			codeMap.put( type.getCode(), type );
			codeMap.put( type.getDisplayName(), type );
		}
	}
	
	public String getCode()
	{
		return code;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public static AppConfig fromCode( String code )
	{
		// Returns null for a null argument or for text matching no code or display name. HashMap
		// keys are case-sensitive, so "rab" gives null.
		AppConfig type = null;
		if ( code != null )
		{
			type = ( AppConfig )codeMap.get( code );
		}
		return type;
	}
}
