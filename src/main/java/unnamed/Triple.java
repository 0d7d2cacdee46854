/*
 * Holds two ints and an orientation; createArray returns an array of freshly built, zeroed
 * instances.
 */
package unnamed;

public final class Triple {
   public int a = 0;
   public int b = 0;
   public int orientation = 0;

   public static Triple[] createArray(int count) {
      Triple[] triples = new Triple[count];

      for(int idx = count - 1; idx >= 0; --idx) {
         triples[idx] = new Triple();
      }

      return triples;
   }
}
