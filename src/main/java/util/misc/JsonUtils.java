package util.misc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Null-safe helpers over org.json nodes (JSONObject, JSONArray and plain values). A lookup on a
 * missing node or field gives the default, and a node's toString is its JSON text.
 */
public class JsonUtils
{
	/**
	 * Returns a JSONObject or JSONArray, or null for null, empty or bad text.
	 */
	public static Object Parse( String s )
	{
		if ( s == null )
			return null;
		try
		{
			Object o = new JSONTokener( s ).nextValue();
			if ( o instanceof JSONObject || o instanceof JSONArray )
				return o;
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	public static String Encode( Object json )
	{
		return json == null ? null : json.toString();
	}

	public static Object New( boolean isArray )
	{
		return isArray ? new JSONArray() : new JSONObject();
	}

	public static void add( Object item, Object array )
	{
		if ( array instanceof JSONArray )
			( (JSONArray) array ).put( item == null ? JSONObject.NULL : item );
	}

	public static int length( Object json )
	{
		if ( json instanceof JSONArray )
			return ( (JSONArray) json ).length();
		if ( json instanceof JSONObject )
			return ( (JSONObject) json ).length();
		return 0;
	}

	public static Object get( Object json, String key )
	{
		return getObject( json, key );
	}

	public static Object getObject( Object json, String key )
	{
		if ( !( json instanceof JSONObject ) || key == null )
			return null;
		Object o = ( (JSONObject) json ).opt( key );
		return o == JSONObject.NULL ? null : o;
	}

	public static Object getObject( Object array, int index )
	{
		if ( !( array instanceof JSONArray ) )
			return null;
		Object o = ( (JSONArray) array ).opt( index );
		return o == JSONObject.NULL ? null : o;
	}

	/**
	 * Numbers and numeric strings are read; anything else gives def.
	 */
	public static int getInteger( Object json, String key, int def )
	{
		return (int) getLong( json, key, def );
	}

	public static long getLong( Object json, String key, long def )
	{
		Object o = getObject( json, key );
		if ( o instanceof Number )
			return ( (Number) o ).longValue();
		if ( o instanceof String )
		{
			try
			{
				return (long) Double.parseDouble( (String) o );
			}
			catch ( NumberFormatException e )
			{
			}
		}
		return def;
	}

	/**
	 * A value that is no string gives its JSON text.
	 */
	public static String getString( Object json, String key, String def )
	{
		Object o = getObject( json, key );
		return o == null ? def : o.toString();
	}

	/**
	 * 0 missing or null, 1 boolean, 2 integer, 3 decimal, 4 string, 5 object, 6 array.
	 */
	public static int getType( Object json, String key )
	{
		Object o = getObject( json, key );
		if ( o instanceof Boolean )
			return 1;
		if ( o instanceof Integer || o instanceof Long )
			return 2;
		if ( o instanceof Number )
			return 3;
		if ( o instanceof String )
			return 4;
		if ( o instanceof JSONObject )
			return 5;
		if ( o instanceof JSONArray )
			return 6;
		return 0;
	}

	/**
	 * A null value removes the field.
	 */
	public static void setObject( Object json, String key, Object value )
	{
		if ( json instanceof JSONObject && key != null )
		{
			try
			{
				( (JSONObject) json ).put( key, value );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public static void setInteger( Object json, String key, int value )
	{
		setObject( json, key, value );
	}

	public static void setString( Object json, String key, String value )
	{
		setObject( json, key, value );
	}

	/**
	 * The message for a result: the response's error text, else one for err. Null on success.
	 */
	public static String GetError( Object json, int err )
	{
		String s = getString( json, "error", null );
		if ( s != null && s.length() > 0 )
			return s;
		if ( err == 1 )
			return null;
		return err == -1 ? "网络连接失败" : "操作失败";
	}
}
