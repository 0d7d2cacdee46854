/*
 * Stand-in for the phone's address book (JSR-75 PIM, which MicroEmulator lacks): the members
 * MoMID calls, with the JSR-75 constant values. The contact list lives in memory for the run.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int type, int mode) {
        if (type != CONTACT_LIST) {
            throw new IllegalArgumentException("only the contact list is there");
        }
        return new MemoryContactList();
    }
}
