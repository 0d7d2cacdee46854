/*
 * Stand-in for the phone's address book (see PIM): the contacts of the run, kept in memory;
 * each committed or removed contact is printed on standard output.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Every list opened shares one static in-memory store, filled by commit and emptied by
 * removeContact, and items enumerates a copy of it. Unlike JSR-75, removing a contact that is not
 * in the store does nothing instead of throwing PIMException. Adding a value checks neither the
 * field nor whether it is supported, where JSR-75 throws UnsupportedFieldException, and the
 * attributes are dropped.
 */
final class MemoryContactList implements ContactList {
    static final Vector contacts = new Vector();

    public Contact createContact() {
        return new MemoryContact();
    }

    public void removeContact(Contact contact) {
        if (contacts.removeElement(contact)) {
            System.out.println("Contact removed: " + contact);
        }
    }

    public Enumeration items() {
        return ((Vector) contacts.clone()).elements();
    }

    public int stringArraySize(int field) {
        if (field == Contact.NAME) {
            return 5;
        }
        if (field == Contact.ADDR) {
            return 7;
        }
        throw new IllegalArgumentException("not a string array field: " + field);
    }

    public boolean isSupportedField(int field) {
        return field == Contact.ADDR || field == Contact.EMAIL || field == Contact.NAME
                || field == Contact.NOTE || field == Contact.ORG || field == Contact.TEL
                || field == Contact.TITLE;
    }

    public boolean isSupportedArrayElement(int field, int element) {
        return element >= 0 && element < stringArraySize(field);
    }

    public void close() {
    }

    /**
     * A contact: for each field, its values in the order they were added.
     */
    private static final class MemoryContact implements Contact {
        private final Vector fields = new Vector();
        private final Vector values = new Vector();

        public String getString(int field, int index) {
            return (String) value(field, index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(field, index);
        }

        public void addString(int field, int attributes, String value) {
            fields.addElement(new Integer(field));
            values.addElement(value);
        }

        public void addStringArray(int field, int attributes, String[] value) {
            boolean empty = true;
            for (int i = 0; i < value.length; i++) {
                empty &= value[i] == null;
            }
            if (empty) {
                throw new IllegalArgumentException("all elements are null");
            }
            fields.addElement(new Integer(field));
            values.addElement(value.clone());
        }

        public void commit() {
            if (!contacts.contains(this)) {
                contacts.addElement(this);
            }
            System.out.println("Contact added: " + this);
        }

        private Object value(int field, int index) {
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field && index-- == 0) {
                    return values.elementAt(i);
                }
            }
            throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < fields.size(); i++) {
                Object v = values.elementAt(i);
                sb.append(i == 0 ? "" : ", ").append(name(((Integer) fields.elementAt(i)).intValue())).append('=');
                if (v instanceof String[]) {
                    String[] parts = (String[]) v;
                    for (int k = 0; k < parts.length; k++) {
                        if (parts[k] != null) {
                            sb.append('[').append(k).append(']').append(parts[k]);
                        }
                    }
                } else {
                    sb.append(v);
                }
            }
            return sb.toString();
        }

        private static String name(int field) {
            switch (field) {
            case ADDR: return "ADDR";
            case EMAIL: return "EMAIL";
            case NAME: return "NAME";
            case NOTE: return "NOTE";
            case ORG: return "ORG";
            case TEL: return "TEL";
            case TITLE: return "TITLE";
            }
            return String.valueOf(field);
        }
    }
}
