/*
 * Pins down JsonUtils's contract. Parse returns null on bad input instead of throwing, and getters
 * on any missing or mismatched path return the given default. getType returns a code per JSON
 * kind, and New, add, setObject and Encode build and serialise documents. No Android environment
 * is needed, so the class does not extend JobTest.
 */
package util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * JsonUtils: lookups that never throw, reading by type, and building in order.
 */
public class JsonUtilsTest
{
	/**
	 * Bad text parses to null; a lookup on null, on a JSON null, on a missing key or index, or on
	 * the wrong kind of node gives the default.
	 */
	@Test
	public void lookupsGiveDefaults()
	{
		assertNull( JsonUtils.Parse( null ) );
		assertNull( JsonUtils.Parse( "" ) );
		assertNull( JsonUtils.Parse( "{\"a\":" ) );
		// A bare number is refused as well.
		assertNull( JsonUtils.Parse( "12" ) );
		Object json = JsonUtils.Parse( "{\"n\":null,\"list\":[1]}" );
		assertEquals( 7, JsonUtils.getInteger( null, "n", 7 ) );
		assertEquals( 7, JsonUtils.getInteger( json, "n", 7 ) );
		assertEquals( "d", JsonUtils.getString( json, "n", "d" ) );
		// A lookup on a missing key gives null, and a lookup on that null is null again, so chains
		// need no checks in between.
		assertNull( JsonUtils.getObject( JsonUtils.getObject( json, "missing" ), "n" ) );
		// Index 1 of a one-element array is out of range.
		assertNull( JsonUtils.getObject( JsonUtils.getObject( json, "list" ), 1 ) );
		// An object cannot be indexed by position.
		assertNull( JsonUtils.getObject( json, 0 ) );
		assertEquals( 0, JsonUtils.length( null ) );
		assertEquals( 0, JsonUtils.getType( json, "n" ) );
		// A null reply with code −1 gives a fixed network-failure message, code 1 gives null, and
		// code 0 gives the reply's error string.
		assertEquals( "网络连接失败", JsonUtils.GetError( null, -1 ) );
		assertNull( JsonUtils.GetError( json, 1 ) );
		assertEquals( "请先登录", JsonUtils.GetError( JsonUtils.Parse( "{\"code\":0,\"error\":\"请先登录\"}" ), 0 ) );
	}

	/**
	 * Each value has its type; numbers and numeric strings read as numbers, a boolean does not,
	 * and a node reads as its JSON text.
	 */
	@Test
	public void valuesByType()
	{
		Object json = JsonUtils.Parse( "{\"b\":true,\"i\":3,\"l\":12345678901,\"d\":2.5,\"s\":\"42\",\"o\":{\"k\":1},\"a\":[1]}" );
		int[] types = new int[7];
		// Each key is one letter in the same order as the JSON, so types[i] belongs to
		// keys.charAt(i). int and long share type 2.
		String keys = "bildsoa";
		for ( int i = 0; i < 7; i++ )
			types[i] = JsonUtils.getType( json, keys.substring( i, i + 1 ) );
		assertEquals( "[1, 2, 2, 3, 4, 5, 6]", java.util.Arrays.toString( types ) );
		assertEquals( 12345678901L, JsonUtils.getLong( json, "l", 0 ) );
		// 2.5 is truncated to 2.
		assertEquals( 2, JsonUtils.getInteger( json, "d", 0 ) );
		assertEquals( 42, JsonUtils.getInteger( json, "s", 0 ) );
		// A boolean is not read as a number, so the default −1 comes back.
		assertEquals( -1, JsonUtils.getInteger( json, "b", -1 ) );
		assertEquals( "3", JsonUtils.getString( json, "i", null ) );
		// getString on an object node gives its JSON text, which parses back to the same content.
		assertEquals( 1, JsonUtils.getInteger( JsonUtils.Parse( JsonUtils.getString( json, "o", null ) ), "k", 0 ) );
	}

	/**
	 * add appends to an array in the order given and does nothing the other way round; a null
	 * field value removes the field; the encoded text parses back the same.
	 */
	@Test
	public void addKeepsOrder()
	{
		// New(true) builds an array and New(false) builds an object.
		Object list = JsonUtils.New( true ), row = JsonUtils.New( false );
		JsonUtils.setInteger( row, "id", 1 );
		JsonUtils.add( row, list );
		JsonUtils.add( "two", list );
		JsonUtils.add( null, list );
		// Adding into an object does nothing; row keeps its one field.
		JsonUtils.add( list, row );
		assertEquals( 1, JsonUtils.length( row ) );
		Object copy = JsonUtils.Parse( JsonUtils.Encode( list ) );
		assertEquals( 3, JsonUtils.length( copy ) );
		assertEquals( 1, JsonUtils.getInteger( JsonUtils.getObject( copy, 0 ), "id", 0 ) );
		assertEquals( "two", JsonUtils.getObject( copy, 1 ) );
		// The added null survives the round trip as a null element and still counts toward length
		// 3.
		assertNull( JsonUtils.getObject( copy, 2 ) );
		JsonUtils.setObject( row, "id", null );
		assertEquals( 0, JsonUtils.length( row ) );
	}
}
