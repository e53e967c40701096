/*
 * Holds one static setText method that throws UnsupportedOperationException whenever it is called.
 */
package fennetia;

class jLabel2
{

	static void setText(String string)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
