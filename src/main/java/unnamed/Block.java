package unnamed;

/**
 * Holds three points and a centre. createArray fills every slot so that no element is ever null.
 */
public final class Block {
	public Point pointA = new Point();
	public Point pointB = new Point();
	public Point pointC = new Point();
	public int centerX;

	public int centerY;
	
	
		public static Block[] createArray(int count) {
	        Block []ret = new Block[count];
	        int index = ret.length - 1;
	        while (index >= 0) {
	            ret[index] = new Block();
	            --index;
	        }
	        return ret;
	    }
	
}
