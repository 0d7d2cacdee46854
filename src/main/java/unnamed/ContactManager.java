/*
 * Turns a business-card message into phone actions and device contacts. Card fields are TextBlock
 * items whose name equals the display label (index 1) of one of the rows placed in tagTable.
 * onLoaded marks the three phone kinds as dialable, and onClose opens a dial form for the selected
 * dialable block. deleteContactsByName and addContact map the same blocks onto the JSR 75 contact
 * list, opening and closing that list within each call.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class ContactManager extends Message
{
  // 消息字段定义
  private static final String[] nameField = {"N", "姓名:", "\b"};
  /**
   * Each row holds a tag, the label that TextBlock names are compared with, and a third string;
   * only index 1 is read in this class.
   */
  private static final String[] titleField = {"TIL", "职务:", ""};
  private static final String[] departmentField = {"DIV", "部门:", ""};
  private static final String[] companyField = {"COR", "公司:", ""};
  private static final String[] addressField = {"ADR", "地址:", ""};
  private static final String[] zipField = {"ZIP", "邮政编码:", "\n"};
  private static final String[] phoneField = {"TEL", "固定电话:", "\n"};
  private static final String[] mobileField = {"M", "移动电话:", "\n"};
  private static final String[] hotlineField = {"ST", "客服电话:", "\n"};
  private static final String[] faxField = {"FAX", "传真:", "\n"};
  private static final String[] emailField = {"EM", "电子邮件:", "\n"};
  private static final String[] codeField = {"COD", "代码:", ""};
  private static final String[] smsField = {"SM", "短信收信人:", "\n"};
  private static final String[] mailToField = {"TO", "邮件收信人:", "\n"};
  private static final String[] ivrField = {"IVR", "IVR接入号:", "\n"};
  private static final String[] bodyField = {"TXT","正文:",""};
  private static final String[] introField = {"INTR","介绍:",""};
  private static final String[] subjectField = {"SUB","标题:",""};
  private static final String[] businessNameField = {"BN","业务名称:",""};
  private static final String[] orderField = {"DG","订购指令:",""};
  private static final String[] spSmsField = {"SID","SP短信代码:",""};
  
  /**
   * Passes 8 to the Message constructor, which is the type number that RecordListView.paint draws
   * with the card icon, then fills tagTable at once.
   */
  public ContactManager(){
    super(8);
    onOpen();
  }
  
  public final void onOpen()
  {
    // 消息字段表
    tagTable = new String[21][2];
    tagTable[0] = nameField;
    tagTable[1] = titleField;
    tagTable[2] = departmentField;
    tagTable[3] = companyField;
    tagTable[4] = addressField;
    tagTable[5] = zipField;
    tagTable[6] = phoneField;
    tagTable[7] = mobileField;
    tagTable[8] = hotlineField;
    tagTable[9] = faxField;
    tagTable[10] = emailField;
    tagTable[11] = codeField;
    tagTable[12] = smsField;
    tagTable[13] = mailToField;
    tagTable[14] = ivrField;
    tagTable[15] = bodyField;
    tagTable[16] = introField;
    tagTable[17] = subjectField;
    tagTable[18] = businessNameField;
    tagTable[19] = orderField;
    tagTable[20] = spSmsField;
  }
  
  public final void onClose()
  {
    // Acts only on the block at selectedIndex; a block with an empty label does nothing, and only
    // the dial label set by onLoaded opens the form.
    TextBlock tb = (TextBlock)items.elementAt(selectedIndex);
    if(tb.label.equals(""))
      return;
    if(tb.label.equals("拨打电话")){//拨打电话
      // Action 3 makes PhoneNumberForm offer a dial command, and 28 is the state it navigates back
      // to. The block body may hold several numbers, which the form splits.
      AppContext.dialog = new PhoneNumberForm(AppContext.instance, Strings.callTitle, (byte) 28,
                                                                null, tb.body, 3);
      AppContext.instance.navigate(AppContext.FORM);
    }
  }

  public final void onLoaded()
  {
    TextBlock tb;
    // Gives fixed, mobile and customer-service phone blocks the dial label that onClose checks;
    // fax and all other blocks keep their label.
    for(int i = 0; i < items.size(); i++){
      tb = (TextBlock)items.elementAt(i);
      if(tb.name.equals(phoneField[1])){//固定电话
        tb.label =  "拨打电话";
      }
      else if(tb.name.equals(mobileField[1])){//移动电话
        tb.label =  "拨打电话";
      }
      else if(tb.name.equals(hotlineField[1])){//客服电话
        tb.label =  "拨打电话";
      }
    }
  }

  public static boolean isEnabled()
  {
    return false;
  }
  
  /**
   * Removes every stored contact whose given name equals the card's name; if several name blocks
   * exist, the last one wins.
   */
  public final void deleteContactsByName()
  {
    ContactList cl=null;
  try
  {
    // If openPIMList throws, for example a SecurityException when access is refused, the method
    // returns without deleting anything.
    cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
  }
  catch(Exception pimExcep)
  {
    return;
  }

  // name stays empty when no block carries the name label, and a later name block overwrites an
  // earlier one.
  String name = "";
  TextBlock tb;
  for(int i = 0; i < items.size(); i++){
    tb = (TextBlock)items.elementAt(i);
    if(tb.name.equals(nameField[1])){//姓名
      name = tb.body;
    }
  }
  Contact c;
  String givenName;
  try{
    // Only the given-name element of each contact's first NAME value is compared. Any exception,
    // including one from a contact lacking that value, ends the scan, and the finally block still
    // closes the list.
    Enumeration e = cl.items();
    while(e.hasMoreElements()){
      c = (Contact)e.nextElement();
      givenName = c.getStringArray(Contact.NAME,0)[Contact.NAME_GIVEN];
      if(givenName.equals(name)){
        cl.removeContact(c);
      }

    }
  }
  catch(Exception e){
      return;
  }
  finally
  {
    try{
      cl.close();
    }
    catch(Exception e){
    }
  }
  }
  
  public final void addContact(){
    ContactList cl=null;
    try
    {
      cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
    }
    catch(Exception pimExcep)
    {
      return;
    }

    try
    {
    // Both arrays are sized by this list's stringArraySize, so the NAME_GIVEN, ADDR_STREET and
    // ADDR_POSTALCODE indexes land where the list expects them; elements left unset stay null.
    Contact c = cl.createContact();
    int nameSize = cl.stringArraySize(Contact.NAME);//姓名
    int addrSize = cl.stringArraySize(Contact.ADDR);//地址

    String addrFields[] = new String[addrSize];
    String nameFields[] = new String[nameSize];
    TextBlock tb;
    
    if(cl.isSupportedArrayElement(Contact.NAME,Contact.NAME_GIVEN))
    {
      // Adds one NAME value per name block, each time passing the same nameFields array with its
      // given-name element set to that block's body.
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(nameField[1])){
          if(cl.isSupportedArrayElement(Contact.NAME,Contact.NAME_GIVEN))
          {//姓名
          nameFields[Contact.NAME_GIVEN] = tb.body;
          }
          c.addStringArray(Contact.NAME,Contact.ATTR_NONE, nameFields);
          
        }
      }
    }
    //地址
    if(cl.isSupportedArrayElement(Contact.ADDR,Contact.ADDR_STREET))
    {
      // Street and postal code go into one array, with the last address or zip block winning, and
      // are stored as a single home address. A failure to add it is swallowed so the phone and
      // text fields are still tried.
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(addressField[1])){//地址
          if(cl.isSupportedArrayElement(Contact.ADDR,Contact.ADDR_STREET))
          addrFields[Contact.ADDR_STREET] = tb.body;
        }
        if(tb.name.equals(zipField[1])){//邮编
          if(cl.isSupportedArrayElement(Contact.ADDR,Contact.ADDR_POSTALCODE))
          addrFields[Contact.ADDR_POSTALCODE] = tb.body;
        }
      }
      try{
        if(cl.isSupportedField(Contact.ADDR))
        c.addStringArray(Contact.ADDR,Contact.ATTR_HOME, addrFields);
      }
      catch(Exception e){
      }
    }

//固定电话
    if(cl.isSupportedField(Contact.TEL)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(phoneField[1])){
            c.addString(Contact.TEL,Contact.ATTR_HOME,AppContext.normalizePhone(tb.body));
        }
      }
    }
//移动电话
    if(cl.isSupportedField(Contact.TEL)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(mobileField[1])){
            c.addString(Contact.TEL,Contact.ATTR_PREFERRED | Contact.ATTR_MOBILE,AppContext.normalizePhone(tb.body));
        }
      }
    }
//传真
    if(cl.isSupportedField(Contact.TEL)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(faxField[1])){
            c.addString(Contact.TEL,Contact.ATTR_FAX,AppContext.normalizePhone(tb.body));
        }
      }
    }
//电子邮件
    if(cl.isSupportedField(Contact.EMAIL)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(emailField[1])){
            c.addString(Contact.EMAIL,Contact.ATTR_PREFERRED | Contact.ATTR_HOME,AppContext.normalizePhone(tb.body));
        }
      }
    }
    //职务
    if(cl.isSupportedField(Contact.TITLE)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(titleField[1])){
            c.addString(Contact.TITLE,Contact.ATTR_PREFERRED | Contact.ATTR_HOME,tb.body);
        }
      }
    }
    //部门
    if(cl.isSupportedField(Contact.ORG)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(departmentField[1])){
            c.addString(Contact.ORG,Contact.ATTR_PREFERRED | Contact.ATTR_HOME,tb.body);
        }
      }
    }
    //公司
    if(cl.isSupportedField(Contact.NOTE)){
      for(int i = 0; i < items.size(); i++){
        tb = (TextBlock)items.elementAt(i);
        if(tb.name.equals(companyField[1])){
            c.addString(Contact.NOTE,Contact.ATTR_PREFERRED | Contact.ATTR_HOME,tb.body);
        }
      }
    }

    // A failed commit is ignored. An exception from an earlier add, outside the address step,
    // skips the commit and leaves the method after the finally block closes the list.
    try
    {
      c.commit();
    }
    catch (Exception pimExc)
    {

    }
    }
    finally
    {
      try{
        cl.close();
      }
      catch(Exception e){

      }
    }
  }
}
