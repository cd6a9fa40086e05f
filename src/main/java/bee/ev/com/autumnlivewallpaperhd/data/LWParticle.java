/*
 * Plain mutable record for one particle: position x/y, offsets dx/dy, RGB channels and a lifetime
 * counter, all public; fields not set by a constructor stay zero.
 */
package bee.ev.com.autumnlivewallpaperhd.data;

public class LWParticle {

	public float x;
	public float y;
	
	public float dx;
	public float dy;  	
	
	public int red;
	public int green;
	public int blue;
	
	public int timeToLive;
	
	public LWParticle()
	{
		
	}
	
	public LWParticle(float newx, float newy)
	{
		x = newx;
		y = newy;		
	}

	public LWParticle(float newx, float newy, float newdx, float newdy)
	{
		x = newx;
		y = newy;		
		dx = newdx;
		dy = newdy;
	}
	
	 
}
