/*
 * Shows a form for picking or typing a phone number, then dials it or sends the stored message to
 * it. The constructor only records its arguments. buildForm fills the form, attaches the commands
 * for the action type (1 SMS, 2 MMS, 3 dial, 4 confirm then SMS) and shows it. commandAction then
 * acts on the number returned by chosenNumber. Its branch depends on what buildForm left:
 * numberOptions stays null only when no number was given, and in that case the typed text is used.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * 拨号或发送消息的号码选择表单
 * 
 */
public final class PhoneNumberForm implements CommandListener, Runnable
{
  /**
   * resultSendCommand and resultBackCommand belong to resultForm, the confirmation screen that
   * only action 4 reaches.
   */
  private Command backCommand,actionCommand, resultSendCommand, resultBackCommand;
  
  /**
   * State passed to owner.navigate whenever either form is left.
   */
  private byte returnState;

  private TextField numberField;
  private int actionType;
  private String[] numberOptions;
  
  private AppContext owner;
  
  public Form form;
  private Form resultForm;
  private String number,message;
  
  private ChoiceGroup optionGroup = new ChoiceGroup("选择号码", Choice.EXCLUSIVE);
  private int selectedIndex;
  
  public PhoneNumberForm(AppContext owner, String title, byte returnState, String message, String number, int action)
  {
    form = new Form(title);
    resultForm = new Form(title);
    this.returnState = returnState;
    this.owner = owner;
    this.message = message;
    this.number = number;
    actionType = action;
  }
  
  /**
   * Keeps digits, '+' and line breaks, turns ASCII and full-width commas into line breaks,
   * lowercases 'P' and drops everything else, then splits on line breaks. For example "010-1234,
   * 139 0000" becomes {"0101234", "1390000"}. A trailing break adds no entry, but two separators
   * in a row give an empty entry. Text with none of the kept characters gives a zero-length array,
   * never null.
   */
  private static String[] splitNumbers(String str)
  {
    char c;
    StringBuffer temp = new StringBuffer();
    for(int i = 0; i < str.length(); i++)
    {
      c = str.charAt(i);
      if((c >= '0') && (c <= '9'))
        temp.append(c);
      else if(c == '\n')
        temp.append(c);
      else if(c == '+')
        temp.append(c);
      else if(c == ',' || c == '，')
        temp.append('\n');
      else if(c == 'P')
        temp.append('p');
    }
    str = temp.toString();
    
    Vector list = new Vector();
    StringBuffer number = new StringBuffer();
    for(int i = 0; i < str.length(); i++)
    {
      c = str.charAt(i);
      number.append(c);
      if(c == '\n')
      {
        // Drops the line break just appended, so entries hold only digits, '+' and 'p'.
        number.deleteCharAt(number.length() - 1);
        list.addElement(number.toString());
        number = new StringBuffer();
      }
    }
    if(number.length() > 0)
      list.addElement(number.toString());
    
    String[] options = new String[list.size()];
    for(int i = 0; i < options.length; i++)
      options[i] = (String)list.elementAt(i);
    return options;
  }
    
  /**
   * 创建多号码选择表单
   *
   */
  public final void buildForm()
  {
    // A null number gives an editable numeric field and leaves numberOptions null, which
    // commandAction reads as the typed-number case.
    if(number == null)
    {
      numberField = new TextField("号码", "", 50, TextField.NUMERIC);
      form.append(numberField);
    }
    else
    {
      numberOptions = splitNumbers(number);
      
      // 选择号码的表单
      if(numberOptions != null)
      {
        // Only two or more numbers get a choice group; a single number is shown read-only as the
        // text was passed in, not in its filtered form.
        if(numberOptions.length > 1)
        {
          for(int i = 0; i < numberOptions.length; i++)
            optionGroup.append(numberOptions[i], null);
          form.append(optionGroup);
        }
        else
        {
          numberField = new TextField("号码", number, 50,
          TextField.UNEDITABLE);
          form.append(numberField);
        }
      }
      else
      {
        numberField = new TextField("号码", number, 50,
        TextField.UNEDITABLE);
        form.append(numberField);
      }
      // Reset so that chosenNumber starts from the first entry.
      selectedIndex = 0;
   }
    // Action types 1 and 2 also show the message under the number; types 3 and 4 show only the
    // number.
    if(actionType == 3)
    {
      actionCommand = new Command("拨号", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 1);
    }
    else if(actionType == 1)
    {
      actionCommand = new Command("发送", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 1);
      form.append(message);
    }
    else if(actionType == 2)
    {
      actionCommand = new Command("发送", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 1);
      form.append(message);
    }
    else if(actionType == 4)
    {
      actionCommand = new Command("是", Command.OK, 0);
      backCommand = new Command("否", Command.BACK, 1);
    }
    
    form.addCommand(actionCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);

    owner.show(form);
  }

  public final void commandAction(Command cmd, Displayable disp)
  {
    if(disp.equals(form))
    {
      // For a choice group the selected index is read when the command fires; for a single number
      // index 0 is used.
      if(numberOptions != null)
      {
        if(numberOptions.length > 1)
        {
          if(cmd.equals(backCommand))
          {
            owner.navigate(returnState);
            return;
          }
          if(cmd.equals(List.SELECT_COMMAND) || cmd.equals(actionCommand))
          {
            selectedIndex = optionGroup.getSelectedIndex();
            if(actionType == 1)
            {
              new SmsSender(message, numberOptions[selectedIndex]).start();
            }
            else if(actionType == 4)
            {
              // Action 4 does not send yet: it rebuilds resultForm with the chosen number and the
              // message and waits for the send command there.
              resultForm.deleteAll();
              resultForm.append(new TextField("号码", chosenNumber(), 50, TextField.UNEDITABLE));
              resultForm.append(message);
              resultSendCommand = new Command("发送", Command.OK, 0);
              resultBackCommand = new Command("返回", Command.BACK, 1);
              resultForm.addCommand(resultSendCommand);
              resultForm.addCommand(resultBackCommand);
              resultForm.setCommandListener(this);
              owner.show(resultForm);
              return;
            }
            else if(actionType == 2)
            {
              new MmsSender(message, numberOptions[selectedIndex]).start();
            }
            else if(actionType == 3)//点击拨打电话
            {
              // Dialing happens in run on a new thread, so owner.dial is not called inside this
              // listener callback; the form navigates back at once.
              new Thread(this).start();
            }
            owner.navigate(returnState);
            return;
          }
        }
        else
        {
          if(cmd.equals(backCommand))
          {
            owner.navigate(returnState);
            return;
          }
          if(cmd.equals(List.SELECT_COMMAND) || cmd.equals(actionCommand))
          {
            selectedIndex = 0;
            if(actionType == 1)
            {
              new SmsSender(message, numberOptions[selectedIndex]).start();
              owner.navigate(returnState);
              return;
            }
            else if(actionType == 4)
            {
              resultForm.deleteAll();
              resultForm.append(new TextField("号码", chosenNumber(), 50, TextField.UNEDITABLE));
              resultForm.append(message);
              resultSendCommand = new Command("发送", Command.OK, 0);
              resultBackCommand = new Command("返回", Command.BACK, 1);
              resultForm.addCommand(resultSendCommand);
              resultForm.addCommand(resultBackCommand);
              resultForm.setCommandListener(this);
              owner.show(resultForm);
              return;
            }
            else if (actionType == 2)
            {
              new MmsSender(message, numberOptions[selectedIndex]).start();
              owner.navigate(returnState);
              return;
            }
            else if(actionType == 3)//点击拨打电话
            {
              new Thread(this).start();
              owner.navigate(returnState);
              return;
            }
           
          }
        }
      }
      else
      {
        if(cmd.equals(backCommand))
        {
          owner.navigate(returnState);
          return;
        }
        if(cmd.equals(actionCommand))
        {
          // An empty field keeps the form open and shows a warning for two seconds.
          if(numberField.getString().length() <= 0)
          {
            Alert alert = new Alert("警告");
            alert.setString("请输入号码。");
            alert.setTimeout(2000);
            owner.show(alert);
            return;
          }
          // number is filled only on the first accepted press, so later presses reuse that first
          // text even if the field is edited.
          if(number == null)
            number = numberField.getString();
          if(actionType == 1)
          {
            new SmsSender(message, number).start();
            owner.navigate(returnState);
            return;
          }
          else if(actionType == 4)
          {
            resultForm.deleteAll();
            resultForm.append(new TextField("号码", chosenNumber(), 50, TextField.UNEDITABLE));
            resultForm.append(message);
            resultSendCommand = new Command("发送", Command.OK, 0);
            resultBackCommand = new Command("返回", Command.BACK, 1);
            resultForm.addCommand(resultSendCommand);
            resultForm.addCommand(resultBackCommand);
            resultForm.setCommandListener(this);
            owner.show(resultForm);
            return;
          }
          else if (actionType == 2)
          {
            new MmsSender(message, number).start();
            owner.navigate(returnState);
            return;
          }
          else if(actionType == 3)//点击拨打电话
          {
            new Thread(this).start();
            owner.navigate(returnState);
            return;
          }
          
        }
      }
    }
    else if(disp.equals(resultForm))
    {
      // Only action 4 shows resultForm, and its send always goes by SMS to the number chosen
      // earlier.
      if(cmd.equals(resultSendCommand))
      {
        new SmsSender(message, chosenNumber()).start();
        owner.navigate(returnState);
        return;
      }
      if(cmd.equals(resultBackCommand))
      {
        owner.navigate(returnState);
        return;
      }
    }
  }
  
  //拨打电话事件
  public void run(){
    // Reads chosenNumber when the thread runs, using the selection commandAction stored before
    // starting it.
    owner.dial(chosenNumber());
  }

  // 选中的号码，号码是输入的时为输入的号码
  private String chosenNumber(){
    return numberOptions != null ? numberOptions[selectedIndex] : number;
  }
}
