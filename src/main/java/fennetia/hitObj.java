/*
 * Plain holder of three counters, hits, hit_per and dur_played, all starting at zero.
 */
package fennetia;

public class hitObj
{
	public int hits=0;
	public float hit_per=0;
	public long dur_played=0;
	
}
