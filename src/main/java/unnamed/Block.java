package unnamed;

/**
 * Holds three points and two squared lengths. createArray fills every slot, so none is null.
 */
public final class Block {
	public Point p1 = new Point();
	public Point p2 = new Point();
	public Point p3 = new Point();
	public int lengthSqA;

	public int lengthSqB;
	
	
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
