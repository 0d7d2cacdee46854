/*
 * Stand-in for the JSR-75 contact list (see PIM): the members MoMID calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact);
}
